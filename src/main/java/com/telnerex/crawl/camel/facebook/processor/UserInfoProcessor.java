/*
 * Reads a User from the message body and sends the id of each employer, work location, school,
 * favourite athlete and favourite team, and of the hometown, to direct:getPageDetails. Each id
 * goes through processPage, which skips ids that getProcessId reports as done for the data source.
 * Otherwise it waits for the page route to finish before the next id is sent.
 */
package com.telnerex.crawl.camel.facebook.processor;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.facebook.FacebookClient;

import facebook4j.IdNameEntity;
import facebook4j.User;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;

/**
 * Fetches the list of pages linked to the user object
 *
 */
public class UserInfoProcessor implements Processor{

	public void process(Exchange exchange) throws Exception {
		
		// A null body is passed over. The work, education, athlete and team lists are read without
		// a null check, so each must be present.
		if(exchange.getIn().getBody() != null){
		
			User fbUser=(User)exchange.getIn().getBody();
				
			//Fetching Pages associates with User objects
			List<User.Work> work=fbUser.getWork();
			for (int i=0;i<work.size();i++){
				if(work.get(i).getEmployer()!=null)
					processPage(exchange,work.get(i).getEmployer().getId().toString());
				if(work.get(i).getLocation()!=null)
					processPage(exchange,work.get(i).getLocation().getId().toString());
			}
			
			List<User.Education> education=fbUser.getEducation();
			for(int i=0;i<education.size();i++)
			{
				if(education.get(i).getSchool()!=null)
					processPage(exchange,education.get(i).getSchool().getId().toString());
			}
			
			List<IdNameEntity> athletes=fbUser.getFavoriteAthletes();
			for(int i=0;i<athletes.size();i++)
			{
				if(athletes.get(i)!=null)
					processPage(exchange,athletes.get(i).getId().toString());
			}
			
			List<IdNameEntity> teams=fbUser.getFavoriteTeams();
			for(int i=0;i<teams.size();i++)
			{
				if(teams.get(i)!=null)
					processPage(exchange,teams.get(i).getId().toString());
			}
			
			IdNameEntity homeTown=fbUser.getHometown();
			if(homeTown!=null)
				processPage(exchange,homeTown.getId().toString());
				
		}
		
		
	}
	
	public void processPage(Exchange exchange,String id) throws Exception{
	
		CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
		FacebookClient client = (FacebookClient) ctxt.getCustomProperties().get("camelClient");
		if(!client.getProcessId((Long) ctxt.getCustomProperties().get("dsId"),id))
		{
			// A new template is made for each id and stopped in the finally block even when the
			// page request throws; that exception still reaches the caller.
			ProducerTemplate crawlFriend=ctxt.createProducerTemplate();
			try {
				crawlFriend.requestBody("direct:getPageDetails",id,String.class);
			} finally {
				crawlFriend.stop();
			}
		}
		
	}

}

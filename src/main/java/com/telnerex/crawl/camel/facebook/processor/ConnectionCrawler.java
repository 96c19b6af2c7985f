/*
 * Walks a page of posts in the message body and sends the id behind each comment author, like,
 * place and tag to processUserOrPage. That method first asks the client whether the id is already
 * processed for the data source. If it is not, it tries the id as a page and falls back to a user
 * fetch. Ids are handled one at a time, in list order, on the calling thread, and the client and
 * dsId both come from the context's custom properties.
 */
package com.telnerex.crawl.camel.facebook.processor;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.facebook.FacebookClient;

import facebook4j.Comment;
import facebook4j.IdNameEntity;
import facebook4j.Like;
import facebook4j.PagableList;
import facebook4j.Place;
import facebook4j.Post;
import facebook4j.ResponseList;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;

/**
 * Fetches the user details linked to the various Facebook objects like 
 * Posts,Comments,Likes,Places and Tags.Also makes sure each of this ids
 * encountered are fetched only once from Facebook endpoint.
 *
 */
public class ConnectionCrawler implements Processor{

	public void process(Exchange exchange) throws Exception {
	
	// A null body is passed over with nothing fetched; otherwise the body must be a ResponseList
	// of Post or the cast fails.
	if(exchange.getIn().getBody() != null)
		{
		ResponseList<Post> posts=(ResponseList<Post>) exchange.getIn().getBody();
		for (int i=0;i<posts.size();i++){
			
			if(posts.get(i).getComments()!=null)
			{
				PagableList<Comment> comments=posts.get(i).getComments();
				for(int j=0;j<comments.size();j++){					
					// Only the comments already held in the list are read, and the id is taken
					// from each comment's author.
					processUserOrPage(exchange,comments.get(j).getFrom().getId().toString());
				}
			}
			
			if(posts.get(i).getLikes()!=null)
			{
				PagableList<Like> likes=posts.get(i).getLikes();
				for(int j=0;j<likes.size();j++){
					
					processUserOrPage(exchange,likes.get(j).getId().toString());
				}
			}
			
			if(posts.get(i).getPlace()!=null)
			{
				Place place=posts.get(i).getPlace();
				if(place!=null)
				processUserOrPage(exchange,place.getId().toString());
			}
			
			if(posts.get(i).getWithTags()!=null)
			{
				List<IdNameEntity> tagList=posts.get(i).getWithTags();
				for(int j=0;j<tagList.size();j++){
					
					processUserOrPage(exchange, tagList.get(j).getId().toString());
					
				}
			}
			
			
			
		}
		
		
		}
	}
	
	public void processUserOrPage(Exchange exchange,String id)
	{
		CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
		FacebookClient client = (FacebookClient) ctxt.getCustomProperties().get("camelClient");
		// The id is fetched only when getProcessId returns false. If both the page route and the
		// friends route throw, the second exception leaves this method; an exception from stopping
		// the template is dropped.
		if(!client.getProcessId((Long) ctxt.getCustomProperties().get("dsId"),id))
		{
			ProducerTemplate template = ctxt.createProducerTemplate();
			try{
			//try as page and then try as user
			try{
				template.requestBody("direct:getPageInfo", id, String.class);
			}catch(Exception e)
			{
				template.requestBody("direct:getFriendsDetail", id, String.class);
			}
			}finally{
				try{
					template.stop();
				}catch(Exception e){
				}
			}
				
		}
	}
	
}

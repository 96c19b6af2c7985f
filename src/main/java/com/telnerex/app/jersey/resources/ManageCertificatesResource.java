/*
 * Exposes certificate installation in two ways: as a command-line program through main, and as a
 * POST endpoint at /certs/configcerts. Both pass a list of string arguments to
 * InstallCerts.configureCertificates and report failures without rethrowing. The command-line path
 * prints the stack trace, while the endpoint wraps the exception message in an SEARestResp under
 * HTTP status 200.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.app.utils.InstallCerts;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Singleton
@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
@Path("/certs")
public class ManageCertificatesResource extends BaseResource
{

    public static void main(String[] args){
        System.out.println("");
        // Copies the command-line arguments into a list so both entry points make the same
        // list-based call.
        List<String>argsList=new ArrayList<>();
        for (int i=0; i<args.length;i++){
            argsList.add(args[i]);
        }

        try {
            InstallCerts.configureCertificates(argsList);
            System.out.println("...........done..............");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    @Path("/configcerts")
    @POST
    public Response configureCertificates(List<String> args)
    {
        SEARestResp response=null;
        // A missing or empty list only prints the usage line here; the configureCertificates call
        // below still runs.
        if(args==null ||args.size()==0){
            System.out.println("not valid argument list \n usage : > java -cp * com.telnerex.app.jersey.resources.ManageCertificatesResource <hostname:port>");
        }
        try {
            InstallCerts.configureCertificates(args);
        } catch (Exception e) {
            response = new SEARestResp(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, 1, e.getMessage());
        }


        return Response.status(200)
                .entity(response)
                .build();
    }

}

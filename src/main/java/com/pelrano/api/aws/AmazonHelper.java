/*
 * Uploads incident attachments to S3 and sends a signed GET query to a CloudSearch endpoint.
 * sendMedia reads the bucket and Cognito settings from the current configuration in DBHelper and
 * builds an S3 client. It then hands the file to TransferUtility and relays transfer events to an
 * optional callback, posting progress through the given Handler. getAttachmentsDirectory builds
 * the key prefix under which attachments are stored. search runs on its own thread and only logs
 * the outcome; nothing is returned to the caller.
 */
package com.pelrano.api.aws;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceResponse;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.http.AmazonHttpClient;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.HttpResponseHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.pelrano.activity.OnUploadFinishedCallback;
import com.pelrano.db.DBHelper;
import com.pelrano.models.AWS;
import com.pelrano.models.IncidentAttachment;
import com.pelrano.models.Organization;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;

public class AmazonHelper {
    /**
     * Path segments joined by getAttachmentsDirectory into
     * "orgs/{orgId}/incidents/{n}/{millis}/attachments/{orgCode}".
     */
    private static final String ATTACHMENTS_STR = "/attachments/";
    private static final String INCIDENTS_STR = "/incidents/";
    private static final String ORGS_STR = "orgs/";
    private static final String DELIMITER_STR = "/";
    /**
     * Compared against TransferState's string form to detect a finished upload.
     */
    private static final String STATE_COMPLETED = "COMPLETED";


    /**
     * callback may be null, in which case the upload still runs but no one is notified; handler
     * carries progress updates back to its own thread.
     */
    public static void sendMedia(final Context context, final IncidentAttachment incidentAttachment,
                                 final OnUploadFinishedCallback callback, final Handler handler,
                                 final String intelliCode, final String orgCode) {

       final File file = incidentAttachment.getFile();
        String path = incidentAttachment.getUploadPath();

        // Bucket, Cognito pool ID and region code are read fresh from the stored configuration on
        // every call.
        AWS aws = DBHelper.getCurrentConfiguration().getAws();

        AmazonS3Client s3 = new AmazonS3Client(getCredentialsProvider(context, aws), getAWSConfiguration());
        // The pelrano.s3 system property, when set, redirects the client to another S3 endpoint.
        if (System.getProperty("pelrano.s3") != null) {
            s3.setEndpoint(System.getProperty("pelrano.s3"));
        }
        TransferUtility transferUtility = new TransferUtility(s3, context);
        // The upload is started here, before the listener is attached below; the object key is the
        // attachment's upload path.
        final TransferObserver observer = transferUtility.upload(aws.getBucket(), path, file);

        // Runs synchronously on the caller's thread, before any transfer event can be delivered to
        // the listener.
        if (callback != null) {
            callback.onUploadStarted(file.getName());
        }

        // Only listener registration is guarded; an exception there is reported as a failed
        // upload.
        try {
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.i("TransferUtility", "TransferUtility state " + state.toString());
                    // Only the COMPLETED state triggers onUploadFinished, passing intelliCode and
                    // orgCode through unchanged; every other state is just logged.
                    if (state.toString().equals(STATE_COMPLETED)) {
                        if (callback != null) {
                            Log.d("AmazonHelper", "MediaAttachments upload finished " + file.getName());
                            callback.onUploadFinished(incidentAttachment, intelliCode, orgCode);
                        }
                    }
                }

                @Override
                public void onProgressChanged(int id, final long current, final long total) {
                    Log.i("TransferUtility", "TransferUtility onProgressChanged");
                    Log.d("TAG", "TransferUtility onProgressChanged current " + current + " total " + total);

                    // Progress is marshalled onto the handler's thread, while state changes and
                    // errors call the callback directly from the listener's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onProgressChanged(file.getName(), current, total);
                            }
                        }
                    });

                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.e("TransferUtility", "Error " + ex.toString());
                    // Any transfer error is reported as a bare onUploadFailed with no details.
                    if (callback != null) {
                        callback.onUploadFailed();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("TransferUtility", "TransferUtility Exception");

            if (callback != null) {
                callback.onUploadFailed();
            }
        }
    }


    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context, AWS aws) {
        // Cognito credentials come from the configured identity pool ID and region code.
        return new CognitoCachingCredentialsProvider(
                context,
                aws.getCognitoPoolId(), // Identity pool ID
                aws.getRegion_code() // Region
        );
    }


    private static com.amazonaws.ClientConfiguration getAWSConfiguration() {
        // Raises the client's retry limit on failed requests to 10.
        com.amazonaws.ClientConfiguration configuration = new com.amazonaws.ClientConfiguration();
        configuration.setMaxErrorRetry(10);
        return configuration;
    }


    /**
     * Resolves the org ID from the current organization and returns an empty string when none is
     * stored.
     */
    public static String getAttachmentsDirectory(long incidentNumber, String orgCode) {
        Organization organization = DBHelper.getCurrentOrganization();
        return organization == null ? "" :  getAttachmentsDirectory(incidentNumber, orgCode,  organization.getId());
    }

    public static String getAttachmentsDirectory(long incidentNumber, String orgCode, long orgId) {
        // Example: orgId 7, incident 42, time 1000, orgCode "abc" gives
        // "orgs/7/incidents/42/1000/attachments/abc"; the timestamp makes each call produce a
        // distinct prefix.
        return ORGS_STR + orgId + INCIDENTS_STR + incidentNumber + DELIMITER_STR + System.currentTimeMillis() + ATTACHMENTS_STR + orgCode;
    }


    /**
     * Returns immediately; the request runs on a new thread and its result is only logged.
     */
    public static void search(final String organizationIdentifier, final String accountIdentifier) {
        Thread requestThread = new Thread() {
            @Override
            public void run() {

                try {



                    AnonymousAWSCredentials credentials = new AnonymousAWSCredentials();

                    final com.amazonaws.ClientConfiguration cc =
                            new com.amazonaws.ClientConfiguration();


                    // The service name here and in the signer must match for the signature scope
                    // to be valid.
                    final Request<Void> request = new DefaultRequest<Void>("cloudsearch");
                    final String urlString =
                            "https://search-directory.us-west-2.cloudsearch.example";
                    request.setEndpoint(URI.create(urlString));
                    request.setResourcePath("/2013-01-01/search");
                    request.setHttpMethod(HttpMethodName.GET);
                    // The query is the account identifier, matched with the simple parser across
                    // the listed fields; up to 100 hits return, highest score first.
                    request.addParameter("q", accountIdentifier);
                    request.addParameter("q.options", "{fields:['account_name','org_name','address','city','state','country','postal_code']}"); // option fields
                    request.addParameter("q.parser", "simple");
                    request.addParameter("return","_score,org_id,org_name,account_id,account_name,address,city,district,country,state,postal_code"); //return indexed fields
                    request.addParameter("size","100"); // records in response
                    request.addParameter("sort","_score desc"); // sorting by score desc
                    request.addHeader("Content-Type", "application/json");

                    final AWS4Signer signer = new AWS4Signer();
                    signer.setServiceName("cloudsearch");
                    // Region name for the signature scope is fixed to US West 2.
                    signer.setRegionName(Region.getRegion(Regions.US_WEST_2).getName());


                    HttpResponseHandler<AmazonWebServiceResponse<String>> responseHandler =
                            new HttpResponseHandler<AmazonWebServiceResponse<String>>() {
                                @Override
                                public AmazonWebServiceResponse<String> handle(
                                        HttpResponse response) throws Exception {
                                    // Reads the whole body line by line into total, then returns
                                    // null as the parsed result.
                                    BufferedReader reader =
                                            new BufferedReader(new InputStreamReader(response.getContent()));
                                    String line = "";
                                    StringBuilder total = new StringBuilder();
                                    while ((line = reader.readLine()) != null) {
                                        total.append(line);
                                        total.append('\n');
                                    }
                                    Log.d("AWSHelper", "Successful response!" + response);

                                    return null;
                                }

                                @Override
                                public boolean needsConnectionLeftOpen() {
                                    return false;
                                }
                            };

                    HttpResponseHandler<AmazonServiceException> errorResponseHandler =
                            new HttpResponseHandler<AmazonServiceException>() {
                                @Override
                                public AmazonServiceException handle(
                                        com.amazonaws.http.HttpResponse response) throws Exception {

                                    // The error body is read in full so it can be logged together
                                    // with the status text.
                                    BufferedReader reader =
                                            new BufferedReader(new InputStreamReader(response.getContent()));
                                    String line = "";
                                    StringBuilder total = new StringBuilder();
                                    while ((line = reader.readLine()) != null) {
                                        total.append(line);
                                        total.append('\n');
                                    }

                                    Log.v("AWSHelper", "Error response: " +  response.getStatusText() + " / " + total.toString());

                                    return null;



                                }

                                @Override
                                public boolean needsConnectionLeftOpen() {
                                    return false;
                                }
                            };

                    final ExecutionContext executionContext = new ExecutionContext();

                    // Signing comes after all parameters and headers are set, since the signature
                    // covers them; adding any later would invalidate it.
                    signer.sign(request, credentials);
                    AmazonHttpClient client = new AmazonHttpClient(cc);
                    client.execute(request, responseHandler, errorResponseHandler, executionContext);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        requestThread.start();
    }
}

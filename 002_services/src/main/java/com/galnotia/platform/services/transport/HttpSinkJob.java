/*
 * Builds and starts a streaming job that takes messages from an endpoint, optionally rewrites them
 * with request scripts, sends each one as an HTTP call through an asynchronous client function,
 * optionally rewrites the responses, and hands the results to the endpoint's sink. All settings
 * come from a properties file named by the --config argument. They are gathered into one options
 * map with JKS, SSL, optional proxy, header and OAuth entries, which goes to the client function.
 * When apiPath is set, the endpoint's operations and the client both come from the registered API
 * spec. Otherwise the endpoint offers GET, POST, PUT and DELETE and the client targets server.host
 * and server.port.
 */
package com.galnotia.platform.services.transport;

import com.galnotia.platform.domain.APISpecification;
import com.galnotia.platform.domain.Endpoint;
import com.galnotia.platform.domain.Operation;
import com.galnotia.platform.stream.compute.ScriptTransformationFunction;
import com.galnotia.platform.stream.env.APIRegistry;
import com.galnotia.platform.stream.env.Env;
import com.galnotia.platform.transport.http.HttpClientFunction;
import com.galnotia.platform.transport.http.HttpMessageSpec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.flink.api.java.utils.ParameterTool;
import org.apache.flink.streaming.api.datastream.AsyncDataStream;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSinkJob {
	private static Logger LOG = LoggerFactory.getLogger(HttpSinkJob.class);
	
    public static void main(String[] args) {
    	try {
    		HashMap<String, Object> options = new HashMap<String, Object>();
    		
	        ParameterTool params = ParameterTool.fromArgs(args);
	        ParameterTool globalJobParameters = null;
	        try {
	        	// Any failure while reading the file is replaced by this RuntimeException, which
	        	// the outer catch only prints, so the job never starts.
	        	globalJobParameters = ParameterTool.fromPropertiesFile(params.get("config"));
	        }
	        catch (Exception ex) {
	        	throw new RuntimeException("Http Config is required");
	        }
	        
	        // Used only in logs and in the endpoint name, so server.name=orders gives the endpoint
	        // "Http_orders"; with the key absent, string concatenation yields "Http_null".
	        final String serverName = globalJobParameters.get("server.name");
	        String serverHost = globalJobParameters.get("server.host", "localhost");
	        // Timeout in milliseconds, defaulting to 10000; it also sets the asynchronous operator
	        // timeout further down.
	        long timeout = globalJobParameters.getLong("server.timeout", 10000);
	        int port = globalJobParameters.getInt("server.port", 0);
	        boolean sslEnabled = globalJobParameters.getBoolean("ssl.enabled", true);
	        boolean behindProxy = globalJobParameters.getBoolean("isBehindProxy", false);
	        boolean stateless = globalJobParameters.getBoolean("job.stateless", true);
	        
	        // jks options
	    	Map<String, String> jksOptions = new HashMap<String, String>();
	    	// Values are stored even when the keys are absent, in which case they are null.
	    	jksOptions.put("jks-path", globalJobParameters.get("jks.path"));
	    	jksOptions.put("password", globalJobParameters.get("jks.password"));
	    	options.put("jks-options", jksOptions);
	    	
	    	// SSLoptions
	    	Map<String, String> sslOptions = new HashMap<String, String>();
	    	// The options maps are String-typed, so the booleans are stored as "true" or "false".
	    	sslOptions.put("ssl.trustAll", String.valueOf(globalJobParameters.getBoolean("ssl.trustAll", false)));
	    	sslOptions.put("ssl.verifyHost", String.valueOf(globalJobParameters.getBoolean("ssl.verifyHost", true)));
	    	options.put("ssl-options", sslOptions);
	    	
	    	// Proxy keys in the file are ignored unless isBehindProxy is true.
	    	if (behindProxy) {
	    		Map<String, String> proxyOptions = new HashMap<String, String>();
		    	proxyOptions.put("proxy.host", globalJobParameters.get("proxy.host"));
		    	proxyOptions.put("proxy.port", globalJobParameters.get("proxy.port"));
		    	proxyOptions.put("proxy.username", globalJobParameters.get("proxy.username"));
		    	proxyOptions.put("proxy.password", globalJobParameters.get("proxy.password"));
	    		options.put("proxy-options", proxyOptions);
	    	}
	    	
	        Map<String, String> allProps = globalJobParameters.toMap();
	        Map<String, String> headers = new HashMap<String, String>();
	        Map<String, String> oauthOptions = null;
	        
	        // add headers
	        for (String prop : allProps.keySet()) {
	        	// "header." is 7 characters, so substring(7) strips the prefix: "header.Accept"
	        	// becomes the header name "Accept".
	        	if (prop.startsWith("header.")) {
	        		headers.put(prop.substring(7, prop.length()), allProps.get(prop));
	        	}
	        	else if (prop.startsWith("oauth.handler.")) {
	        		// The map is created lazily so "oauth-options" is added only when at least one
	        		// oauth.handler. key exists. Unlike header keys, these keep their full
	        		// prefixed names.
	        		if (oauthOptions == null) {
	        			oauthOptions = new HashMap<String, String>();
	        		}
	        		oauthOptions.put(prop, allProps.get(prop));
	        	}
	        }
	        
	        if (headers.size() > 0) {
	        	options.put("client-header", headers);
	        }
	        
	        if (oauthOptions != null) {
	        	options.put("oauth-options", oauthOptions);
	        }
	        
	        String apiSpec = globalJobParameters.get("apiPath");
	        final String endpointName = "Http_"+serverName;
    		// Operations are added below, before createSource is called on this endpoint.
    		Endpoint sinkEndpoint = Env.instance.createEndpoint(endpointName, stateless);
	        if (apiSpec != null) {
	    		APIRegistry registry = APIRegistry.getInstance();
		        APISpecification spec = registry.getSpec(apiSpec);
		        Set<String> opNames = spec.getOperationNames();
		        String opName;
		        for (Iterator<String> iterator = opNames.iterator(); iterator.hasNext();) {
					opName = iterator.next();
					LOG.info("Adding operation:"+opName +" to Http endpoint:"+ endpointName);
					// Each operation name of the spec becomes one endpoint operation.
					sinkEndpoint.addOperation(new Operation(opName));
				}
	    	} 
	        else {
	        	sinkEndpoint.addOperation(new Operation(HttpMessageSpec.HttpOperation.GET.toString()));
	        	sinkEndpoint.addOperation(new Operation(HttpMessageSpec.HttpOperation.POST.toString()));
	        	sinkEndpoint.addOperation(new Operation(HttpMessageSpec.HttpOperation.PUT.toString()));
	        	sinkEndpoint.addOperation(new Operation(HttpMessageSpec.HttpOperation.DELETE.toString()));
	        }
	        
	    	// The raw stream is reassigned when a request transformation is added.
	    	DataStream sinkStream = Env.instance.getExecutionEnv().addSource(sinkEndpoint.createSource());
	    	String reqScripts = globalJobParameters.get("reqTransformScripts");
	    	
	    	if (reqScripts != null) {
	    		LOG.info("Request transformation script:"+reqScripts);
	    		// The split is on literal commas, so "a.js,b.js" gives two script entries, and the
	    		// whole configuration map is passed along with them.
	    		ScriptTransformationFunction reqScript = new ScriptTransformationFunction(reqScripts.split("\\,"), globalJobParameters.toMap());
	    		reqScript.useOperationName(true);
	    		sinkStream = sinkStream.flatMap(reqScript);
	    	}
	    	
	    	HttpClientFunction clientFunction;
	    	// The spec path selects the spec-based client; otherwise host, port and the SSL flag
	    	// define the target.
	    	if (apiSpec != null) {
	    		LOG.info("server.name:"+serverName+" apiPath:"+ apiSpec);
		    	clientFunction = new HttpClientFunction(apiSpec,timeout, options);	    		
	    	}
	    	else {
	    		LOG.info("server.name:"+serverName+" server.host:"+serverHost+" server.port:"+port+" jks.path:"+globalJobParameters.get("jks.path"));
	    		clientFunction = new HttpClientFunction(serverHost, port, sslEnabled, timeout, options);	    		
	    	}
	    	
	    	// unorderedWait emits results as calls complete, not in input order. The operator
	    	// timeout is the client timeout plus 10000 ms, so the default 10000 gives 20000 ms.
	    	SingleOutputStreamOperator postOpStream = 
	    			AsyncDataStream.unorderedWait(sinkStream, clientFunction, timeout+10000, TimeUnit.MILLISECONDS);
	    	
	    	String resScripts = globalJobParameters.get("resTransformScripts");
	    	
	    	if (resScripts != null) {
	    		LOG.info("Response transformation script:"+resScripts);
	    		ScriptTransformationFunction resScript = new ScriptTransformationFunction(resScripts.split("\\,"), globalJobParameters.toMap());
	    		resScript.useOperationName(true);
	    		// Response scripts run on the output of the HTTP calls, before the sink.
	    		postOpStream = postOpStream.flatMap(resScript);
	    	}
			// The sink is registered under the same endpoint name before the job is executed under
			// that name.
			Env.instance.addSink(postOpStream, endpointName);
			Env.instance.execute(endpointName);
    	}
    	catch (Exception ex) {
    		// Every failure is only printed, and main returns normally.
    		ex.printStackTrace(); 
    	}
    }
  }

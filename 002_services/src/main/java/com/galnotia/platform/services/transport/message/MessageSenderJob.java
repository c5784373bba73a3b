/*
 * Runs a stateless function on endpoint "SendMessage" with the single operation "sendMessage". It
 * decodes each incoming JSON body into a notification Message and dispatches it by channel. PUSH
 * builds a JSON request and invokes "sendPushNotification", EMAIL calls MailUtilService.sendEmail
 * synchronously, and SMS posts a JSON body to the configured URI through "sendSmsImpl". Every path
 * returns the same reply message, which is marked with status 500 and a text on failure. All
 * configuration entries are copied once into a Properties object that each email send reads.
 */
package com.galnotia.platform.services.transport.message;

import static com.galnotia.platform.domain.model.Message.ChannelEnum.EMAIL;
import static com.galnotia.platform.domain.model.Message.ChannelEnum.PUSH;
import static com.galnotia.platform.domain.model.Message.ChannelEnum.SMS;

import com.galnotia.platform.domain.Endpoint;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.domain.Operation;
import com.galnotia.platform.stream.compute.StatelessFunction;
import com.galnotia.platform.stream.env.Env;
import com.galnotia.platform.transport.http.HttpMessageSpec;
import com.galnotia.platform.transport.http.HttpMessageSpec.HttpOperation;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.Properties;

import org.apache.flink.api.java.utils.ParameterTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageSenderJob {
	private static final Logger LOG = LoggerFactory.getLogger(MessageSenderJob.class);

	public static void main(String[] args) {

		try {
			ParameterTool params = ParameterTool.fromArgs(args);
			ParameterTool globalJobParameters = null;
			try {
				globalJobParameters = ParameterTool.fromPropertiesFile(params.get("config"));
			} catch (Exception ex) {
				throw new RuntimeException("Notification Config file is required");
			}

			// The SMS URI is required at startup even when only email or push is used. If it is
			// blank the job does not start, and only the exception text is logged.
			String requestURI = globalJobParameters.get("sms.notification.request.uri", "");
			if (requestURI.isEmpty()) {
				LOG.error("sendSmsJob -- RequestURI -- sms.notification.request.uri property is blank");
				throw new RuntimeException("sendSmsNotification -- RequestURI is blank");
			}

			// sendEmail reads email.host, email.from, email.to and the other mail keys from this
			// copy.
			final Properties notification = new Properties();
			notification.putAll(globalJobParameters.getProperties());

			Endpoint endpoint = Env.instance.createEndpoint("SendMessage", true);
			endpoint.addOperation(new Operation("sendMessage"));
			StatelessFunction messageSender = new StatelessFunction(endpoint);
			messageSender.onMessage((message, invoker) -> {
				// The reply is created first so that every branch and the catch fill the same
				// response.
				Message response = message.reply();
				try {
					// The domain model Message differs from the platform Message, hence the full
					// name. Malformed JSON throws and ends as 500 "System Internal Error".
					com.galnotia.platform.domain.model.Message notificationMessage =
							Json.decodeValue(message.getBodyAsString(), com.galnotia.platform.domain.model.Message.class);

					// A null channel throws NullPointerException here, and the catch turns it into
					// 500.
					if (notificationMessage.getChannel().equals(PUSH)) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("sendPush invoked....");
						}
						Message pushMessage = invoker.newMessage("sendPushNotification");
						HttpMessageSpec.setHttpMethod(pushMessage, HttpOperation.POST);
						HttpMessageSpec.addRequestHeader(pushMessage, "Content-type", "application/json");
						JsonObject data = new JsonObject();
						if (notificationMessage.getValues() != null) {
							for (String key : notificationMessage.getValues().keySet()) {
								data.put(key, notificationMessage.getValues().get(key));
							}
						}
						JsonObject notificationObject = new JsonObject();
						notificationObject.put("title", notificationMessage.getSubject());
						notificationObject.put("body", notificationMessage.getMessage());

						JsonObject googleJson = new JsonObject();
						// The message's "to" field is used as the device token.
						googleJson.put("token", notificationMessage.getTo());
						googleJson.put("notification", notificationObject);
						googleJson.put("data", data);

						JsonObject requestObject = new JsonObject();
						// The resulting body has the shape
						// {"message":{"token":…,"notification":{"title","body"},"data":{…}}}.
						requestObject.put("message", googleJson);

						pushMessage.setBodyAsString(requestObject.encode());

						pushMessage = invoker.invoke(pushMessage);

						// Only a null response body marks failure; the push response's status is
						// not copied into the reply.
						if (pushMessage.getBodyAsString() == null) {
							response.getStatus().setCode(500);
							response.getStatus().setMessage("No response data from server");
						}
					} else if (notificationMessage.getChannel().equals(EMAIL)) {
						LOG.debug("Email Message  : "+ notificationMessage);
						LOG.debug("Sending email");
						// call() only returns the text already computed during sendEmail, so
						// failure is detected by the "Failed" prefix.
						String sent = MailUtilService.sendEmail(notificationMessage, notification).call();
						if (sent.startsWith("Failed")) {
							response.getStatus().setCode(500);
							response.getStatus().setMessage(sent);
						}
						LOG.debug("Mail Send");
					} else if (notificationMessage.getChannel().equals(SMS)) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("sendSms invoked....");
						}
						Message smsMessage = invoker.newMessage("sendSmsImpl");
						HttpMessageSpec.setHttpMethod(smsMessage, HttpOperation.POST);
						HttpMessageSpec.setRequestUri(smsMessage, requestURI);
						HttpMessageSpec.addRequestHeader(smsMessage, "Content-type", "application/json");

						// The raw request body is parsed again here, and its "message" and "to"
						// fields become the SMS text and target number.
						JsonObject inputJson = new JsonObject(message.getBodyAsString());
						JsonObject requestObject = new JsonObject();
						requestObject.put("tar_msg", inputJson.getString("message"));
						requestObject.put("tar_num", inputJson.getString("to"));
						requestObject.put("tar_mode", "text");
						requestObject.put("clientid", "Pulse");
						LOG.info("REQUEST BODY ::::"+requestObject.toString());
						smsMessage.setBodyAsString(requestObject.toString());

						smsMessage = invoker.invoke(smsMessage);
						if (smsMessage.getBodyAsString() != null) {
							// On success both the body and the status object are copied. On
							// failure the body is copied, and the code and message go into the
							// reply's existing status.
							if (!smsMessage.getStatus().isFailed()) {
								response.setBodyAsString(
										smsMessage.getBodyAsString());
								response.setStatus(smsMessage.getStatus());
							} else {
								response.setBodyAsString(
										smsMessage.getBodyAsString());
								response.getStatus()
										.setCode(smsMessage.getStatus().getCode());
								response.getStatus()
										.setMessage(smsMessage.getStatus().getMessage());
							}
						} else {
							response.getStatus().setCode(500);
							response.getStatus()
									.setMessage("No response data from server");
						}

					}
					else {
						// Any channel other than PUSH, EMAIL or SMS is answered with 500.
						response.getStatus().setCode(500);
						response.getStatus().setMessage("No Contact channel mentioned");
					}
				} catch (Exception e) {
					LOG.error("Error while executing MessageSenderJob ", e);
					response.getStatus().setCode(500);
					response.getStatus().setMessage("System Internal Error");
				}
				return response;
			}).execute();

		} catch (Exception ex) {
			// Startup failures, such as a missing config file or a blank SMS URI, are logged with
			// their message only.
			LOG.warn(ex.getMessage());
		}
	}
}

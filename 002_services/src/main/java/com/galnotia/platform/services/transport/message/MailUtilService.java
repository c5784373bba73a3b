/*
 * Sends one HTML email for a domain Message over SMTP with JavaMail, rendering the body from a
 * FreeMarker template loaded from /templates/ on the classpath. The sendEmail method does all the
 * work when it is called: it builds the MIME message, picks and renders a template, adds
 * Base64-decoded attachments, and sends. It then returns a Callable that only holds a status text,
 * and callers treat a text starting with "Failed" as an error. The template is either the feedback
 * template, the invite-request template with its own data model, or the one named by the message.
 */
package com.galnotia.platform.services.transport.message;

import com.galnotia.platform.domain.model.Document;
import com.galnotia.platform.domain.model.Message;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailUtilService {

    /**
     * Reassigned on every createConfiguration call; each template lookup uses the returned object.
     */
    private static Configuration configuration = null;
    private static final Logger LOG = LoggerFactory.getLogger(MailUtilService.class);

    private static Configuration createConfiguration() {
        configuration = new Configuration(Configuration.VERSION_2_3_28);
        configuration.setClassForTemplateLoading(MailUtilService.class, "/templates/");
        configuration.setDefaultEncoding("UTF-8");
        // RETHROW_HANDLER makes rendering errors throw, and sendEmail's catch turns them into a
        // failure text.
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        return configuration;
    }

    /**
     * Only the SMTP host (from email.host) and the encoding are copied. sendEmail reads
     * mail.default-encoding back for the content-type header and the subject charset.
     */
    public static Properties getEmailProperties(Properties properties) {
        Properties mProperties = new Properties();
        mProperties.put("mail.default-encoding", "UTF-8");
        mProperties.put("mail.smtp.host", properties.get("email.host"));
        return mProperties;
    }

    /**
     * An IOException, such as a missing template, is logged at debug and yields empty. The model
     * is the message's own values map.
     */
    private static Optional<Pair<Template, Map>> findTemplate(final Message email, final String templateName) {
        try {
            Template template = createConfiguration().getTemplate(templateName);
            return Optional.of(new Pair<Template, Map>(template, email.getValues()));
        } catch (IOException ex) {
            LOG.debug("Failed to extract template from supplied [" + email.getTemplate() + "]", ex);
        }
        return Optional.empty();
    }

    /**
     * The model holds only two keys. referenceLink is "mailto:" plus the interest.email.to
     * property plus a fixed query, and inviterName comes from the message values.
     */
    private static Optional<Pair<Template, Map>> inviteRequestTemplate(final Message email, final Properties properties) {
        try {
            Template template = createConfiguration().getTemplate("invite-request.ftl");
            Map<String, Object> data = new HashMap<>();
            String address = (String) properties.get("interest.email.to");
            data.put("referenceLink", "mailto:" + address + "?" +
                    "Subject=Pulse%20:%20Expression%20of%20interest&amp;" +
                    "body=Hello!%20I%20would%20like%20to%20register%20my%20interest%20in%20Pulse.");
            data.put("inviterName", email.getValues().get("inviterName"));
            return Optional.of(new Pair<Template, Map>(template, data));
        } catch (IOException ex) {
            LOG.warn("Exception in: getTemplateForInviteRequest()", ex);
        }
        return Optional.empty();
    }

    /**
     * Exceptions do not escape: any failure is logged and becomes a Callable returning "Failed to
     * sent email!" plus the exception message.
     */
    public static Callable<String> sendEmail(final Message email, final Properties properties) {

        Properties emailProperties = getEmailProperties(properties);
        Session session = Session.getInstance(emailProperties);
        try {
            MimeMessage msg = new MimeMessage(session);
            msg.addHeader("Content-type", "text/HTML; charset=" + emailProperties.getProperty("mail.default-encoding"));
            msg.addHeader("format", "flowed");
            msg.addHeader("Content-Transfer-Encoding", "8bit");

            // The sender and display name come from properties, and reply-to is the email.to
            // property rather than the message's recipient.
            msg.setFrom(new InternetAddress((String) properties.get("email.from"), (String) properties.get("email.displayname")));
            msg.setReplyTo(InternetAddress.parse((String) properties.get("email.to"), false));
            msg.setSubject(email.getSubject(), emailProperties.getProperty("mail.default-encoding"));
            msg.setSentDate(new Date());
            // Feedback mail goes to the configured feedback.email.to address instead of the
            // message's own recipient.
            if ("userFeedbackEmail".equalsIgnoreCase(email.getTemplate())) {
                msg.setRecipients(javax.mail.Message.RecipientType.TO, (String) properties.get("feedback.email.to"));
            } else {
                // Non-strict parsing accepts a comma-separated list of addresses.
                msg.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(email.getTo(), false));
            }
            // Creates Mail Content
            StringWriter out = new StringWriter();

            @SuppressWarnings({"rawtypes", "unchecked"})
            Optional<Pair<Template, Map>> templateOptional;
            // A null template name makes this String switch throw NullPointerException, which the
            // outer catch reports as a failed send.
            switch (email.getTemplate()) {
                case "userFeedbackEmail":
                    templateOptional = findTemplate(email, "feedback-email.ftl");
                    break;
                case "userInviteRequestEmail":
                    templateOptional = inviteRequestTemplate(email, properties);
                    break;
                default:
                    templateOptional = findTemplate(email, email.getTemplate());
                    break;
            }
            // This placeholder stays as the body when no template was found. Otherwise
            // setLength(0) clears it so that only the rendered output remains.
            out.write("<h3>ErrorResponse creating template from email context</h3>");
            if (templateOptional.isPresent()) {
                Template template = templateOptional.get().getKey();
                Map<String, Object> data = templateOptional.get().getValue();
                out.getBuffer().setLength(0);
                template.process(data, out);
            }
            // The HTML body is always the first part, and attachments follow in list order.
            BodyPart body = new MimeBodyPart();
            body.setContent(out.toString(), "text/HTML; charset=UTF-8");
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(body);
            addAttachments(email, multipart);
            msg.setContent(multipart);
            LOG.info("Email Message is ready to be delivered");

            // connect uses the session built from the copied properties, so the host comes from
            // email.host.
            Transport transport = session.getTransport("smtp");
            transport.connect();

            try {
                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                // Closing in finally releases the connection even when sendMessage throws.
                transport.close();
            }
            LOG.info("Session transport closed Successfully!!");
            return () -> "Email message sent Successfully!!";
        } catch (Exception e) {
            LOG.warn("Exception sending email", e);
            return () -> "Failed to sent email!" + e.getMessage();
        }
    }

    /**
     * A null attachment list adds nothing. Each document's content is treated as Base64 text,
     * decoded to bytes, and attached as application/octet-stream under its filename.
     */
    private static void addAttachments(final Message email, final Multipart multipart) throws IOException, MessagingException {
        if (null == email.getAttachments()) return;
        for (int i = 0; i < email.getAttachments().size(); i++) {
            Document docObj = email.getAttachments().get(i);
            String filename = docObj.getFilename();
            ByteArrayInputStream fin = new ByteArrayInputStream(Base64.decodeBase64(docObj.getContent().getBytes(StandardCharsets.UTF_8)));
            BodyPart messageBodyPart = new MimeBodyPart();
            DataSource source = new ByteArrayDataSource(fin, "application/octet-stream");
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(filename);
            multipart.addBodyPart(messageBodyPart);
        }
    }
}

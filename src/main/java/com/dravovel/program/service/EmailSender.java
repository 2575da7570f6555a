/*
 * Sends plain-text mail either directly over SMTP or through the centre. Each send builds a fresh
 * JavaMailSenderImpl from the current email parameters. When those parameters are absent, it
 * delegates to CentreRemoteService.sendEmail instead. Otherwise the sender address comes from the
 * same parameters' user name.
 */
package com.dravovel.program.service;

import com.dravovel.api.settings.systemparameters.SystemParametersService;
import com.dravovel.pojo.systemparameters.EmailParameters;

import java.util.Date;
import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Service;

@Service
public class EmailSender {
    private static final Logger log = LoggerFactory.getLogger(EmailSender.class);
    @Resource
    SystemParametersService systemParametersService;
    @Resource
    CentreRemoteService centreRemoteService;

    public void send(String[] to, String subject, String content) {
        JavaMailSender javaMailSender = javaMailSender();
        // Null only when no email parameters are configured; exceptions from either delivery path
        // propagate to the caller.
        if (javaMailSender == null) {
            log.warn("未配置邮件参数, 调用 centre 发送");
            centreRemoteService.sendEmail(to, subject, content);
            return;
        }
        SimpleMailMessage simpleMailMessage = message(subject, content);
        simpleMailMessage.setTo(to);
        javaMailSender.send(simpleMailMessage);
    }

    private SimpleMailMessage message(String subject, String content) {
        SimpleMailMessage simpleMailMessage = new SimpleMailMessage();
        // Uses the SMTP login name as the From address.
        simpleMailMessage.setFrom(systemParametersService.getEmailParameters().getUserName());
        simpleMailMessage.setSubject(subject);
        simpleMailMessage.setText(content);
        // Stamped with the local time at which the message is built.
        simpleMailMessage.setSentDate(new Date());
        return simpleMailMessage;
    }

    private JavaMailSender javaMailSender() {
        JavaMailSenderImpl javaMailSender = new JavaMailSenderImpl();
        EmailParameters emailParameters = systemParametersService.getEmailParameters();
        // Checked after the sender object is created; a null result makes send route the mail to
        // the centre.
        if (emailParameters == null) {
            return null;
        }
        javaMailSender.setHost(emailParameters.getHost());
        javaMailSender.setUsername(emailParameters.getUserName());
        javaMailSender.setPassword(emailParameters.getPassword());
        Properties properties = new Properties();
        // SSL is turned on for every connection, whatever the configured parameters are.
        properties.put("mail.smtp.ssl.enable", "true");
        javaMailSender.setJavaMailProperties(properties);
        return javaMailSender;
    }
}

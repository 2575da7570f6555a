/*
 * Sends one SMS by passing it to the centre remote service.
 */
package com.dravovel.program.service;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SMSSender {
    private static final Logger log = LoggerFactory.getLogger(SMSSender.class);

    @Resource CentreRemoteService centreRemoteService;

    public void send(String mobilePhone, String content) {
        // Wraps the single number in a one-element recipient array.
        centreRemoteService.sendSMS(new String[] { mobilePhone }, content);
    }
}

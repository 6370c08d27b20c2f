package com.lanritec.mobile.offline.clientstore.control;

public interface MessageListener {

    void onMessage(String message);

}

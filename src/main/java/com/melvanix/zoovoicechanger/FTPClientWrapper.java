package com.melvanix.zoovoicechanger;

/**
 * The upload client. VoiceChangerMain only creates it; no job uploads through it.
 */
public class FTPClientWrapper {

}

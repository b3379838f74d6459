package com.melvanix.zoovoicechanger;

/**
 * The upload client. VoiceChangerMain only creates it; nothing uploads through it.
 */
public class FTPClientWrapper {

}

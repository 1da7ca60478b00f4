/*
 * Offers one call per server endpoint or transfer kind; each loads URL, body and options into the
 * shared DataHandler and starts it on a new thread through connect. Every such call returns
 * SEND_OK as soon as the thread starts, before any network traffic. The caller then blocks in
 * getResponsebytes, or polls isFinish and getCurrentResponseLength, to learn the outcome. Proxy
 * and cancel calls pass straight through to the DataHandler.
 */
package com.jallaren.antivirussc.net;

import com.jallaren.antivirussc.Log;
import com.jallaren.antivirussc.Value;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * Wraps a single DataHandler, so requests share one state. Method and content type set by
 * uploadFile or downloadPackt stay in effect for later calls; a range holds for one request.
 */
public class HttpHandler
{
  private URL appServerURL;
  private URL updateServerURL;
  private URL contactServerURL;
  private URL userServerURL;
  private DataHandler handler;
  
  public HttpHandler()
  {
    // All four URLs are built in one try block, so a malformed one leaves itself and every later
    // URL null; a bad update URL leaves the update, contact and user URLs null.
    try {
      this.appServerURL = new URL(Value.AppServerURL);
      this.updateServerURL = new URL(Value.UpdateServerURL);
      this.contactServerURL = new URL(Value.ContactServerURL);
      this.userServerURL = new URL(Value.UserServerURL);
    }
    catch (MalformedURLException ignored) {}
    this.handler = new DataHandler();
  }
  
  /**
   * Method and content type are not set here; they are whatever an earlier call left, POST and
   * form-urlencoded if none has run.
   */
  public int sendAppServerRequest(byte[] requestbytes) {
    this.handler.setUrl(this.appServerURL);
    this.handler.setRequestbytes(requestbytes);
    int returnValue = connect();
    // connect() returns 1 on every call, so this branch is always taken and the method returns
    // SEND_OK.
    if (returnValue == 1)
      return NetReturnValue.SEND_OK;
    return returnValue;
  }
  
  public int sendContactServerRequest(byte[] requestbytes) {
    this.handler.setUrl(this.contactServerURL);
    this.handler.setRequestbytes(requestbytes);
    int returnValue = connect();
    if (returnValue == 1)
      return NetReturnValue.SEND_OK;
    return returnValue;
  }
  
  public int sendUserServerRequest(byte[] requestbytes) {
    this.handler.setUrl(this.userServerURL);
    this.handler.setRequestbytes(requestbytes);
    // This content type stays set for later requests until another call changes it.
    this.handler.setContent_type("application/cotet-stream");
    int returnValue = connect();
    if (returnValue == 1)
      return NetReturnValue.SEND_OK;
    return returnValue;
  }
  
  public int sendRequest(byte[] requestbytes, URL url) {
    this.handler.setRequestbytes(requestbytes);
    this.handler.setUrl(url);
    int returnValue = connect();
    if (returnValue == 1)
      return NetReturnValue.SEND_OK;
    return returnValue;
  }
  
  public int sendRequest(byte[] requestbytes, String url) {
    this.handler.setRequestbytes(requestbytes);
    this.handler.setUrl(url);
    int returnValue = connect();
    if (returnValue == 1)
      return NetReturnValue.SEND_OK;
    return returnValue;
  }
  
  /**
   * A GET without a body, so an earlier request's bytes and method are not sent again.
   */
  public int downloadFile(URL url) {
    Log.d("DownloadFile", "Download");
    this.handler.setUrl(url);
    this.handler.setRequestbytes(null);
    this.handler.setRequestMethod("GET");
    int returnValue = connect();
    if (returnValue == 1)
      return NetReturnValue.SEND_OK;
    return returnValue;
  }
  
  public int sendUpdateServerRequest(byte[] requestBytes) {
    this.handler.setUrl(this.updateServerURL);
    this.handler.setRequestbytes(requestBytes);
    int returnValue = connect();
    if (returnValue == 1)
      return NetReturnValue.SEND_OK;
    return returnValue;
  }
  
  public int uploadFile(byte[] requestBytes, URL url, String range) {
    // requestBytes must not be null; its length is read here on the caller's thread, before any
    // request starts.
    Log.d("UploadLength", String.valueOf(requestBytes.length));
    this.handler.setRange(range);
    this.handler.setUrl(url);
    this.handler.setRequestbytes(requestBytes);
    // POST is set explicitly because an earlier downloadFile or downloadPackt may have left GET.
    this.handler.setRequestMethod("POST");
    this.handler.setContent_type("application/octet-stream");
    int returnValue = connect();
    if (returnValue == 1)
      return NetReturnValue.SEND_OK;
    return returnValue;
  }
  
  public int downloadPackt(URL url, String range) {
    // DataHandler clears the range after this one request.
    this.handler.setRange(range);
    this.handler.setUrl(url);
    this.handler.setRequestbytes(null);
    this.handler.setRequestMethod("GET");
    this.handler.setContent_type("application");
    int returnValue = connect();
    if (returnValue == 1)
      return NetReturnValue.SEND_OK;
    return returnValue;
  }
  
  public void setCancel(boolean cancel) {
    if (cancel)
      Log.d("HttpHandler", "cancel call");
    // A cancel must come after the send call: connect's reset clears the flag, so setting it
    // beforehand has no effect.
    this.handler.setCancel(cancel);
  }
  
  public byte[] getResponsebytes() {
    return this.handler.getResponsebytes();
  }
  
  // Runs the request on a background thread; the result is fetched via getResponsebytes().
  private int connect() {
    // reset runs on the caller's thread before the worker starts, so a getResponsebytes call made
    // right after connect returns already finds finish false and waits.
    this.handler.reset();
    // A fresh thread per request; since processData is synchronized, overlapping requests would
    // run one after another.
    Thread workThread = new Thread()
    {
      public void run()
      {
        HttpHandler.this.handler.processData();
      }
    };
    workThread.start();
    // 1 only means the thread was started; the public methods map it to SEND_OK.
    return 1;
  }
  
  public void setProxy(Proxy proxy) {
    this.handler.setProxy(proxy);
  }
  
  public void NoProxy() {
    this.handler.NoProxy();
  }
  
  public int getCurrentResponseLength()
  {
    return this.handler.getCurrentResponseLength();
  }
  
  /**
   * Read without the lock, so it can be polled while a request is running.
   */
  public boolean isFinish() {
    return this.handler.isFinish();
  }
}

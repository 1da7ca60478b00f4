/*
 * Performs one HTTP request with HttpURLConnection and hands its body to a second thread.
 * processData opens the connection with the configured URL, proxy and headers, writes requestbytes
 * as the body, reads the whole response into memory, then sets finish and calls notify() under the
 * object's lock; getResponsebytes waits on that same lock until finish is set. The volatile cancel
 * flag is polled between 1024-byte chunks in both directions, so a cancel takes effect at the next
 * chunk boundary rather than breaking off a read already in progress.
 */
package com.jallaren.antivirussc.net;

import com.jallaren.antivirussc.Log;
import com.jallaren.antivirussc.Security;
import com.jallaren.antivirussc.Value;
import com.jallaren.antivirussc.common.CommonMethod;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * Runs one request at a time. Configure it with setters, call reset(), run processData() on one
 * thread and getResponsebytes() on another. Settings persist between requests, except the range,
 * which holds for one request.
 */
public class DataHandler
{
  private URL url;
  /**
   * Volatile because setCancel runs on another thread while processData, which holds the lock,
   * polls it; setCancel is not synchronized, so it never waits for the request.
   */
  private volatile boolean cancel;
  private boolean finish = false;
  private byte[] requestbytes;
  private byte[] responsebytes;
  private boolean success = false;
  
  private String refer = "";
  private boolean useProxy = false;
  private Proxy proxy = null;
  
  private String range = "";
  private String requestMethod = "POST";
  
  private String content_type = "application/x-www-form-urlencoded";
  
  /**
   * Bytes received so far in the current request, reset at the start of processData and readable
   * through getCurrentResponseLength while it runs.
   */
  private int currentResponseLength = 0;
  public void setContent_type(String contentType)
  {
    this.content_type = contentType;
  }
  
  public void setRequestMethod(String requestMethod)
  {
    this.requestMethod = requestMethod;
  }
  
  // Blocks until processData() has finished.
  public synchronized byte[] getResponsebytes() {
    byte[] responseBytes = null;
    // Looping guards against waking before finish is set; a caller that enters after processData
    // has finished skips the wait entirely.
    while (!this.finish) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        // An interrupt ends the wait with null, which the caller cannot tell apart from a failed
        // request.
        return responseBytes;
      }
    }
    // Null is returned for a cancelled run, a failed run or an empty body; for example, a 0-byte
    // response yields null, not an empty array.
    if ((!this.cancel) && (this.success)) {
      if ((this.responsebytes != null) && (this.responsebytes.length > 0)) {
        responseBytes = this.responsebytes;
      }
    }
    return responseBytes;
  }
  
  public void setCancel(boolean cancel) {
    this.cancel = cancel;
  }
  
  public void NoProxy() {
    this.proxy = null;
    this.useProxy = false;
  }
  
  public void setUrl(String urlString) {
    URL newUrl = null;
    try {
      newUrl = new URL(urlString);
    } catch (MalformedURLException e) {}
    
    // A malformed string leaves url null, so the next processData fails inside
    // openHttpURLConnection and getResponsebytes returns null.
    this.url = newUrl;
  }
  
  public void setProxy(Proxy proxy) {
    this.useProxy = true;
    this.proxy = proxy;
  }
  
  public void setRefer(String refer) {
    this.refer = refer;
  }
  
  /**
   * Resets only the flags; processData clears responsebytes itself. Without this, getResponsebytes
   * would return the previous run's result at once. Waits for a run still in progress to end, so
   * its finish can't wake the next request's waiter.
   */
  public synchronized void reset() {
    this.finish = false;
    this.success = false;
    this.cancel = false;
  }
  
  public void setRequestbytes(byte[] requestbytes) {
    this.requestbytes = requestbytes;
  }
  
  public void setUrl(URL url)
  {
    this.url = url;
  }
  
  public void setRange(String range)
  {
    this.range = range;
  }
  
  public int getCurrentResponseLength()
  {
    return this.currentResponseLength;
  }
  
  public boolean isFinish()
  {
    return this.finish;
  }
  
  public synchronized void processData()
  {
    HttpURLConnection conn = null;
    // Cleared before the try so a failure cannot leave the previous request's bytes or count in
    // place.
    this.currentResponseLength = 0;
    this.responsebytes = null;
    try {
      conn = openHttpURLConnection();
      sendDataToTheServer(conn);
      this.responsebytes = getDataFromTheServer(conn);
      // success is set even when a cancel made getDataFromTheServer return null or partial bytes;
      // getResponsebytes checks cancel separately.
      this.success = true;
    } catch (Exception e) {
      Log.d("Exception", e.toString());
      this.success = false;
    } finally {
      // Clearing range here makes a range apply to exactly one request, whether it succeeded or
      // not.
      this.range = "";
      this.finish = true;
      if (conn != null) {
        conn.disconnect();
      }
      // notify() wakes one waiter, so one getResponsebytes caller per request is expected.
      notify();
    }
  }
  
  private HttpURLConnection openHttpURLConnection() throws IOException
  {
    HttpURLConnection conn = null;
    
    Log.d("URL", this.url.toString());
    if (this.useProxy) {
      conn = (HttpURLConnection)this.url.openConnection(this.proxy);
    } else {
      conn = (HttpURLConnection)this.url.openConnection();
    }
    
    // Headers are set before the method and before any stream is requested, since
    // HttpURLConnection rejects header changes once connected.
    initHttpRequestHeader(conn);
    conn.setRequestMethod(this.requestMethod);
    return conn;
  }
  
  private void initHttpRequestHeader(HttpURLConnection conn) {
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setUseCaches(false);
    conn.setInstanceFollowRedirects(true);
    conn.setRequestProperty("Accept", "*/*");
    conn.setRequestProperty("Server", "JallaRen");
    conn.setConnectTimeout(Value.httpConnectionConnectTimeout);
    conn.setReadTimeout(Value.httpConnectionReadTimeout);
    conn.setRequestProperty("Content-Type", this.content_type);
    // An empty string means no Range or Referer header is sent.
    if (!this.range.equals(""))
      conn.setRequestProperty("Range", this.range);
    if (!this.refer.equals("")) {
      conn.setRequestProperty("Referer", this.refer);
    }
  }
  
  private byte[] getDataFromTheServer(HttpURLConnection conn)
    throws IOException
  {
    // A cancel seen before the response is read returns null without opening the input stream.
    if (!this.cancel)
    {
      ByteArrayOutputStream aOutputStream = new ByteArrayOutputStream();
      
      InputStream in = new BufferedInputStream(conn.getInputStream());
      byte[] buffer = new byte[1024];
      
      for (;;) 
      {
        int bytesRead = in.read(buffer, 0, buffer.length);
        if (bytesRead == -1) {
          break;
        }
        // Counted before the cancel check, so the chunk read when a cancel is noticed shows in the
        // length but not in the body; reads of 1024, 1024 and 300 bytes give 2348.
        this.currentResponseLength += bytesRead;
        if (this.cancel) {
          break;
        }
        
        aOutputStream.write(buffer, 0, bytesRead);
      }
      
      in.close();
      CommonMethod.logDebug("Response", new String(aOutputStream.toByteArray()));
      CommonMethod.logDebug("Response", new String(Security.decrypt(aOutputStream.toByteArray())));
      return aOutputStream.toByteArray();
    }
    return null;
  }
  
  private void sendDataToTheServer(HttpURLConnection conn)
    throws IOException
  {
    // No body is written when requestbytes is null, as for the GET downloads, or when the request
    // is already cancelled.
    if ((this.requestbytes != null) && (!this.cancel))
    {
      Log.d("Request", new String(this.requestbytes));
      // decrypt receives a copy, so whatever it does to its argument leaves the bytes sent below
      // unchanged.
      Log.d("Request", new String(Security.decrypt(this.requestbytes.clone())));
      
      OutputStream out = conn.getOutputStream();
      ByteArrayInputStream requestContent = new ByteArrayInputStream(this.requestbytes);
      
      byte[] buffer = new byte[1024];
      
      int nNumRead;
      
      // The cancel check follows each read, so a 2500-byte body goes out as 1024, 1024 and 452
      // bytes unless cancel is set between chunks.
      while (((nNumRead = requestContent.read(buffer, 0, buffer.length)) != -1) && 
        (!this.cancel))
      {
        out.write(buffer, 0, nNumRead);
        out.flush();
      }
      requestContent.close();
      out.close();
    }
  }
}

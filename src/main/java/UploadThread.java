import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Blocks until woken, then posts once per wake. After a successful upload the loop ends and the
 * thread finishes.
 */
public class UploadThread extends Thread
{
  /**
   * The canvas that supplies the upload data and is told about success.
   */
  private MainCanvas owner;
  
  /**
   * Receives the status messages shown while connecting and uploading.
   */
  private LoadingCanvas listener;
  
  /**
   * The service url to upload to.
   */
  private String url;

  /**
   * POST connection to the server.
   */
  private HttpConnection connection;

  /**
   * Whether this thread should keep running.
   */
  private boolean running;
  
  /**
   * Whether this thread has been cancelled by the user.
   */
  private boolean cancelled;
  
  /**
   * Creates a new upload thread for the given url.
   */
  public UploadThread(MainCanvas owner, LoadingCanvas listener, String url)
  { 
    super();
    this.owner = owner;
    this.listener = listener;
    this.url = url;
    this.running = true;
    this.cancelled = false;
  }
  
  /**
   * Runs this thread, performing an upload each time it is woken.
   */
  public synchronized void run()
  {
    while (running) 
    {
      try {
        // run holds this monitor, and wait releases it. A wake or stopRunning issued before this wait is
        // reached finds no waiter and is lost.
        wait();
      } catch (InterruptedException e) {}
      // Checked again so that the notify from stopRunning does not start one more upload.
      if (running)
      {
        // upload runs with the monitor held, so wake and stopRunning block until it returns. Only the
        // unsynchronized cancel can cut it short, by closing the connection.
        upload();
      }
    }
  }
  
  /**
   * Wakes this thread so that it performs an upload.
   */
  public synchronized void wake()
  {
    notify();
  }
  
  /**
   * Cancels this thread.
   */
  public void cancel() 
  {
    try
    {
      cancelled = true;
      if (connection != null)
        connection.close();
    }
    catch (IOException e)
    {
    }
  }
  
  /**
   * Stops this thread.
   */
  public synchronized void stopRunning()
  {
    running = false;
    notify();
  }

  /**
   * Posts the upload data through the proxy and reports the server's answer.
   */
  private void upload() 
  {
    InputStream stream = null;
    OutputStream os = null;
    
    String sendstr = owner.uploadResult;
    
    // Each upload starts from the service url and uncancelled, so that a retry posts for the
    // same host and reports its own failure.
    String url = this.url;
    cancelled = false;
    
    try 
    {
      String host;
     
      listener.setMessage("请稍候,正在连接网络...");
      
      int pos = "http://".length();
      url = url.substring(pos);
      pos = url.indexOf("/");
      host = url.substring(0,pos);
      url = url.substring(pos);
            
      // the request goes through the proxy; the real host is sent in a header
      String proxy = owner.midlet.getAppProperty("Upload-Proxy");
      url = (proxy != null ? proxy : "http://10.0.0.172:80")+url;

      connection = (HttpConnection)Connector.open(url);
      connection.setRequestMethod(HttpConnection.POST);
      connection.setRequestProperty("X-Online-host", host);
      
      // Each char below is written as one byte, its low 8 bits, so the char count equals the
      // number of bytes sent.
      connection.setRequestProperty("Content-Length", Integer.toString(sendstr.length()));

      os = connection.openOutputStream();

      int i=0,len;
      len = sendstr.length();
      while (i < len)
      {
        os.write(sendstr.charAt(i));
        i++;
      }
      
      listener.setMessage("正在上传数据...");
      
      // Opening the input stream sends the request and waits for the response.
      stream = connection.openInputStream();
      
      // This is -1 when the server sends no length, and then the buffer is left to grow.
      long contentLength = connection.getLength();
      StringBuffer tmpBuf = null;
      
      if (contentLength > 0)
      {
        tmpBuf = new StringBuffer ((int)contentLength);
      }
      else 
      {
        tmpBuf = new StringBuffer ();
      }
      
      int ch;
      while ((ch = stream.read ()) != -1)
      {
        // Each byte becomes one char, with no charset decoding.
        tmpBuf.append ((char)ch);
      }
      
      String result = new LineParser(tmpBuf.toString()).readLine();
      
      stream.close();
      os.close();
      connection.close();
      
      if ("upload-OK".equals(result))
      {
        // Ends the run loop, so a later wake starts no further upload.
        running = false;
        owner.onUploadSuccess();
      }
      else if ("upload-error".equals(result))
      {
        listener.setMessage("上传失败.");
      }
      else 
      {
        listener.setMessage("服务忙,请稍后再试.");
      }
    } 
    catch (Exception e) 
    {
      // After cancel the connection is already closed, so neither cleanup nor an error message is
      // wanted.
      if (!cancelled)
      {
        try
        {
          if (stream != null)
            stream.close();
          if (connection != null)
            connection.close();
          if (os != null)
            os.close();
        }
        catch (IOException ioe)
        {
        }
        listener.setMessage("网络连接不可用.");
      }
    }
  }  
}

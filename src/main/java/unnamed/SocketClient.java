package unnamed;

import com.zenratix.client.Visto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;

/**
 * Singleton holding at most one plain or SSL connection. connect() opens it on a worker thread and
 * polls for the result, so the caller gets either a connection or an exception within about 30
 * seconds.
 */
public final class SocketClient
{
  private static SocketClient instance;
  // Private fields
  private static Visto           visto;
  public String                  host               = null;
  public int                     port               = 0;
  private SocketConnection       socket             = null;
  private SecureConnection       secureSocket       = null;
  private InputStream            inputStream        = null;
  private OutputStream           outputStream       = null;
  private DataInputStream        dataInput          = null;
  private DataOutputStream       dataOutput         = null;
  public boolean                 useSsl             = false;
  public boolean                 connected          = false;
  private static Object          sendLock           = new Object();
  private static int             defaultBufferSize  = 1024 * 16;
  private byte[]                 receiveBuffer      = new byte[defaultBufferSize];
  private int                    receiveBufferSize  = defaultBufferSize;
  private ByteArrayOutputStream  messageBuffer      = new ByteArrayOutputStream();
  private int errorCount = 0;

  private static Thread connectThread = null;
  private static Exception lastException = null;

  /**
   * Called first in each worker's run(). openConnection() installs streams only while
   * connectThread is still the calling thread, so an attempt replaced by a newer connect() does
   * not install its streams.
   */
  public static Thread setConnectThread(Thread ct)
  {
    connectThread = ct;
    return ct;
  }

  /**
   * Lets the worker hand an open failure to the thread polling in connect().
   */
  public static Exception setLastException(Exception e)
  {
    lastException = e;
    return e;
  }



  /**
   * Singleton: only one instance of the client exists.
   */
  private SocketClient()
  {
  }

  /**
   * Created lazily on first call; the Visto singleton is captured at the same time and never
   * refreshed.
   */
  public static SocketClient getInstance()
  {
    if (null == instance)
    {
      instance = new SocketClient();
      visto = Visto.getInstance();
    }

    return instance;
  }

  /**
   * Connects to the server on the given host and port.
   * @param host Host address of the server to connect to
   * @param port Port of the server to connect to.
   */
  public final void connect(String host,int port) throws Exception
  {
    this.host = host;
    this.port = port;
    // Read again on every connect; only the exact string "Yes" selects SSL.
    if ("Yes".equals(Visto.config.sslEnabled))
    {
      useSsl = true;
    }
    else
    {
      useSsl = false;
    }

    // Validate parameters
    if ((null == this.host) || (0 == this.host.length()))
    {
      throw new ConnectionNotFoundException(AppStrings.connectionNotEstablishedMessage);
    }
    if (this.port <= 0)
    {
      throw new ConnectionNotFoundException(AppStrings.connectionNotEstablishedMessage);
    }

    // Launch a new thread to open the connection
    if (connectThread != null)
    {
      // The previous worker is interrupted and no longer counts as connectThread, so it installs,
      // flags and reports nothing; the new worker takes its place once it starts.
      connectThread.interrupt();
      connectThread = null;
    }
    try
    {
      // Cleared before the new worker starts, so a failure left from an earlier attempt is not
      // rethrown here.
      lastException = null;
      new Thread()
      {

        public void run()
        {
          SocketClient.setConnectThread(this);
          try
          {
            SocketClient.this.openConnection(this);
          }
          catch (Exception e)
          {
            if (SocketClient.connectThread == this)
            {
              SocketClient.setLastException(e);
            }
          }
        }
      }.start();
    }
    catch (Exception e)
    {
    }
    // Wait for 30 seconds
    for (int waitTime=0; waitTime<30; ++waitTime)
    {
      if (this.connected)
      {
        break;
      }

      // Rethrows the worker's exception on the caller's thread, so a failed open ends the wait at
      // once instead of running to the timeout.
      if (lastException != null)
      {
        throw lastException;
      }

      try
      {
        Thread.sleep(1000 /* MilliSeconds */); // Sleep for a second
      }
      catch (InterruptedException e)
      {
        // Caught interruption
      }
    }
    // The worker may still be blocked in Connector.open here. If it succeeds later, it sets
    // connected after this exception has already been thrown.
    if (!this.connected)
    {
      throw new ConnectionNotFoundException(AppStrings.connectionNotEstablishedMessage);
    }
  }

  /**
   * Returns without doing anything if a connection object already exists or port is 0.
   * Connector.open is called with timeouts requested.
   */
  public final void openConnection(Thread myThread) throws IOException
  {
    if ((null == socket) && (null == secureSocket))
    {
      if (0 == port)
      {
        return;
      }
      if (useSsl)
      {
         StringBuffer sslUrl = new StringBuffer(64);

         sslUrl.append("ssl://").append(host).append(":").append(port);
         SecureConnection sxx = (SecureConnection) Connector.open(sslUrl.toString(), Connector.READ_WRITE, true);


         // A worker that has been replaced closes sxx and never stores it in the fields.
         if (SocketClient.connectThread == myThread)
         {
           synchronized (SocketClient.this)
           {
             if (null != secureSocket)
             {
                sxx.close();
                throw new IOException("Internal Visto Error: Connection already opened");
             }
             secureSocket = sxx;
             // A nonzero KEEPALIVE value turns keepalive on for the connection.
             secureSocket.setSocketOption(SocketConnection.KEEPALIVE, 60);
             outputStream = secureSocket.openOutputStream();
             inputStream = secureSocket.openInputStream();
             dataOutput = new DataOutputStream(outputStream);
             dataInput = new DataInputStream(inputStream);
           }
         }
         else
         {
           sxx.close();
         }
      }
      else
      {
        StringBuffer socketUrl = new StringBuffer(64);

        socketUrl.append("socket://").append(host).append(":").append(port);
        SocketConnection sx = (SocketConnection) Connector.open(socketUrl.toString(), Connector.READ_WRITE, true);
        if (SocketClient.connectThread == myThread)
        {
          synchronized (SocketClient.this)
          {
            socket = sx;
            socket.setSocketOption(SocketConnection.KEEPALIVE, 60);
            outputStream = socket.openOutputStream();
            inputStream = socket.openInputStream();
            dataOutput = new DataOutputStream(outputStream);
            dataInput =  new DataInputStream(inputStream);
          }
        }
        else
        {
          sx.close();
        }
      }
      // connect() polls this flag; a replaced worker installed no streams and leaves it alone.
      if (null != dataInput)
      {
        connected = true;
      }
    }
  }

  /**
   * Sends the specified message to the server.
   *
   * @param frameVersion frame format version, the first byte of every frame
   * @param channel ID of the channel on which this message is send
   * @param entryId mailbox entry id the message belongs to
   * @param message ByteArray containing the Message
   * @return true if Message was sent successfully, False otherwise
   */
  public final boolean send(int frameVersion, int channel, int entryId, byte[] message)
  {
    // Frame layout: version byte, channel byte, frameSize as 4 bytes big-endian, then 2 entry id
    // bytes when the version is >= 4, then the payload. write(int) keeps only the low 8 bits, so the
    // shifts emit bytes from high to low. Example: frameSize 300 is sent as 0, 0, 1, 44.
    try
    {
      int bytesToWrite = message.length;

      // Set up and send the message across
      int frameSize = SyncEngine.frameHeaderSize + bytesToWrite;

      // The lock is static, so concurrent senders cannot interleave the bytes of their frames.
      synchronized (sendLock)
      {
        dataOutput.write(frameVersion);
        dataOutput.write(channel);
        dataOutput.write(frameSize >> 24);
        dataOutput.write(frameSize >> 16);
        dataOutput.write(frameSize >> 8);
        dataOutput.write(frameSize);
        if (frameVersion >= 4)
        {
          dataOutput.write(entryId >> 8);
          dataOutput.write(entryId);
        }
      
        dataOutput.write(message, 0, message.length);
        dataOutput.flush();
      }


      // Any failure, including a null dataOutput before connecting, is reported only as false.
      return true;
    }
    catch (Exception ex)
    {
    }

    return false;
  }

  /**
   * Receives Message from the server, and forwards them to the Queue.
   * @return True on proper receipt, False on error.
   */
  public final boolean receive() throws Exception
  {
    // Receive Data from the input stream
    if ((null == inputStream) || (null == dataInput))
    {
      throw new IOException(AppStrings.internalServerErrorMessage);
    }

    byte[] iBuffer = ensureBuffer(21384);
    int iReadCharCount = 0;
    long timeReached, startTime = 0;
    int iCount;

    while (dataInput != null)
    {
      // Reads only into the free space after bytes already buffered. Any partial frame has already
      // been moved to the start of the buffer.
      iCount = dataInput.read(iBuffer, iReadCharCount, 21384 - iReadCharCount);
      if (iCount == -1)
      {
        timeReached = Calendar.getInstance().getTime().getTime();
        // A single end-of-stream read only records the time. A second one within 3000 ms closes
        // the connection.
        if (startTime != 0 && (timeReached - startTime < 3000)) /* two end-of-stream reads within 3s */
        {
          disconnect();
          return false;
        }
        startTime = timeReached;
      }
      else
      {
        // Successfully received data from the input stream
        iReadCharCount += iCount;

        if (iReadCharCount < SyncEngine.frameHeaderSize)
        {
          continue;
        }

        int mark = 0;
        int frameStart;

        while (true)
        {
          frameStart = mark;

          // All buffered frames handled
          if (frameStart == iReadCharCount)
          {
            iReadCharCount = 0;
            break;
          }

          // Check if we have the full header
          if (iReadCharCount - frameStart < SyncEngine.frameHeaderSize)
          {
            // Moves the partial header to offset 0 so the next read appends right after it.
            System.arraycopy(iBuffer, frameStart, iBuffer, 0, iReadCharCount - frameStart);
            iReadCharCount -= frameStart;

            break;
          }

          // Start of frame is always the frame version
          if (iBuffer[frameStart + 0] != SyncEngine.frameVersion)
          {
            // errorCount grows from 0 to 6 on consecutive bad frames, so the 7th bad frame reports
            // channel state and resets the count. Returning drops all buffered bytes, because
            // iReadCharCount is local.
            if (errorCount > 5)
            {
              errorCount = 0;
              SyncEngine.getInstance();
              SyncEngine.setChannelState(0, 5, 157);
            }
            else
            {
              errorCount++;
            }

            return false;
          }

          errorCount = 0;

          // figure out the channel
          byte channel = iBuffer[frameStart + 1];

          if (channel >= 8)
          {
            // we have an invalid channel
            return false;
          }

          // The masks undo sign extension of each byte. Example: bytes 0, 0, 1, 44 give 300.
          int frameSize = ((iBuffer[frameStart + 2] << 24) & 0xFF000000)
                        | ((iBuffer[frameStart + 3] << 16) & 0x00FF0000)
                        | ((iBuffer[frameStart + 4] << 8 ) & 0x0000FF00)
                        | ((iBuffer[frameStart + 5] << 0 ) & 0x000000FF);

          // The upper bound equals the buffer length, so any accepted frame fits in the buffer.
          if (frameSize < SyncEngine.frameHeaderSize || frameSize > 21384)
          {
            // we have an invalid frame size
            return false;
          }

          // Check if we have the full frame
          if (frameStart + frameSize > iReadCharCount)
          {
            // Keeps the incomplete frame and moves it to offset 0 to be completed by later reads.
            System.arraycopy(iBuffer, frameStart, iBuffer, 0, iReadCharCount - frameStart);
            iReadCharCount -= frameStart;

            break;
          }

          // Copy the payload and set the mark for the next frame
          messageBuffer.write(iBuffer, frameStart + SyncEngine.frameHeaderSize, (frameSize - SyncEngine.frameHeaderSize));
          // toByteArray returns a new array, so the handler gets its own copy; reset() makes the
          // buffer ready for the next frame.
          byte[] msg = messageBuffer.toByteArray();
          messageBuffer.reset();
          mark = frameStart + frameSize;

          SyncEngine.handleResponse(channel, msg);
        }
      }
    }

    return false;
  }

  /**
   * Disconnects the server
   */
  synchronized public final void disconnect()
  {
    connected = false;
    try
    {
      if (null != socket)
      {
        socket.close();
        socket = null;
      }
      if (null != secureSocket)
      {
        secureSocket.close();
        secureSocket = null;
      }
      if (null != dataOutput)
      {
        dataOutput.close();
        dataOutput = null;
      }
      if (null != dataInput)
      {
        dataInput.close();
        dataInput = null;
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Only grows, never shrinks. receive() asks for 21384 bytes, more than the 16 KB default, so the
   * first receive replaces the initial buffer.
   */
  private byte[] ensureBuffer(int size)
  {
    if (size > receiveBufferSize)
    {
      receiveBuffer = null;
      receiveBuffer = new byte[size];
      receiveBufferSize = size;
    }

    return receiveBuffer;
  }
}

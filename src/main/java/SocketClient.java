/*
 * Runs a framed socket link on two threads sharing one run method. start launches the writer,
 * which opens the connection, starts the reader, pings every 30 seconds and drains the queue that
 * send fills. The reader passes each packet's command and payload to MapScreen.handleCommand. A
 * packet is the byte 42, a command byte, a two-byte length and the payload; bytesTransferred
 * counts both directions under this object's lock.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketClient implements Runnable {
	public String url = "socket://server.example:12016";
	
	public int bytesTransferred = 0;
	public StreamConnection connection;
	public InputStream inputStream;
	public OutputStream outputStream;
	
	public boolean connected = false;
	public boolean closed = false;
	public Thread writerThread = null;
	public Thread readerThread = null;
	public Vector queue = new Vector();
	public boolean paused = false;
	
	public final void start() {
		queue.removeAllElements();
		writerThread = new Thread(this);
		writerThread.start();
	}
	
	private void closeConnection() {
		System.out.println("Closing connection");
		closed = true;
		connected = false;
		try {
			if (outputStream != null) { outputStream.close(); }
			if (inputStream != null) { inputStream.close(); }
			if (connection != null) { connection.close(); }			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("Connection closed");
	}
	
	public final void run() {
		try {
			// Thread identity picks the role: the writer's thread or the reader's.
			if (Thread.currentThread() == writerThread) {
				System.out.println("Open");
				// Releases streams left from an earlier connection when start is called again.
				if (inputStream != null) { inputStream.close(); }
				if (outputStream != null) { outputStream.close(); }
				if (connection != null) { connection.close(); }				
				closed = false;
				// The JAD or manifest may name another server.
				String setting = Main.instance.getAppProperty("Map-Server-URL");
				if (setting != null) { url = setting; }
				connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
				inputStream = connection.openInputStream();
				outputStream = connection.openOutputStream();
				connected = true;
				System.out.println("Connected");

				readerThread = new Thread(this);
				readerThread.start();

				long lastPing = System.currentTimeMillis();
				while (connected) {

					synchronized (writerThread) {
						// ping server
						if (System.currentTimeMillis() - lastPing >= 30000) {
							send((byte) 3, new byte[0]);
							lastPing = System.currentTimeMillis();
						}
						// wait for packet
						writerThread.wait(1000);
					}

					// send packets
					while (queue.size() > 0) {
						byte[][] packet = (byte[][]) queue.elementAt(0);
						byte[] header = new byte[4];
						header[0] = 42;
						header[1] = packet[0][0];
						// The length goes low byte first, then the high byte.
						header[2] = (byte) (packet[1].length & 0xff);
						header[3] = (byte) (packet[1].length >> 8);
						outputStream.write(header);
						outputStream.write(packet[1]);
						outputStream.flush();
						synchronized (this) { bytesTransferred += packet[1].length + 4; }

						packet[0] = null;
						packet[1] = null;
						// The packet leaves the queue only after it is written, so a failed write
						// keeps it queued.
						queue.removeElementAt(0);
					}
				}
			} else {
				System.out.println("Reader started" + Thread.currentThread());
				while (connected) {
					int b;
					if ((b = DataStreams.readByte(inputStream)) != 42)
						throw new IOException("Wrong packet " + b);
					byte cmd = (byte) DataStreams.readByte(inputStream);
					int len = DataStreams.readShort(inputStream);
					byte[] data = new byte[len];
					int count = 0;
					// read may return fewer bytes than asked, so the loop repeats until the
					// payload is complete.
					while (count < len) {
						int read = inputStream.read(data, count, len - count);
						if (read == -1) throw new IOException("Cannot read packet");
						count += read;
					}
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					System.out.println("Code " + cmd + " len " + len);
					Main.screen.handleCommand(cmd, bais);
					
					synchronized (this) { bytesTransferred += len + 4; }
					// While paused, the reader stops taking packets off the stream.
					while (paused) {
						System.out.println("Waiting");
						Thread.sleep(100);
					}
				}
			}
		} catch(Exception ex) {
			System.out.println("Run out while loop, isClosed="+closed);
			// closeConnection sets closed, so when both threads fail, the second one does not
			// close again or report again; the screen is told of the loss with command -1 and a
			// null stream.
			if (!closed) {
				try { closeConnection(); } catch (Exception ey) {}
				ex.printStackTrace();
				try {
					Main.screen.handleCommand((byte) -1, null);
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			}			
		}
	}

	public final void send(byte id, byte[] data) {
		byte[][] packet = new byte[2][];
		packet[0] = new byte[]{id};
		packet[1] = data;
		queue.addElement(packet);
		// notify needs the writer's monitor, so start must have run first.
		synchronized (writerThread) {
			writerThread.notify();
		}
	}
}

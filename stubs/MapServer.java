/*
 * Stands in for the map server, which can't be had here. It speaks the MIDlet's wire protocol on
 * 127.0.0.1 and answers from the plain files in stubs/data: the lists of maps and layers, the
 * vector objects of tiles, and photos. Base-map tiles without objects are drawn on the fly.
 * Run it with: java stubs/MapServer.java [port]
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class MapServer {
	public static File data = new File("stubs/data");

	/** Every request received, one line each, as printed; tests read it. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws IOException {
		ServerSocket server = listen(args.length > 0 ? Integer.parseInt(args[0]) : 12016);
		System.out.println("Map server on 127.0.0.1:" + server.getLocalPort());
		serve(server);
	}

	public static ServerSocket listen(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void serve(ServerSocket server) throws IOException {
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> session(socket)).start();
		}
	}

	static void session(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int mark = in.read();
				if (mark == -1) return;
				if (mark != 42) throw new IOException("Wrong packet " + mark);
				int command = in.readUnsignedByte();
				byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
				in.readFully(body);
				answer(command, new DataInputStream(new ByteArrayInputStream(body)), out);
			}
		} catch (IOException ex) {
			System.out.println("Connection ended: " + ex);
		}
	}

	static void answer(int command, DataInputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (command == 8 || command == 10) {
			log(command == 8 ? "8 maps" : "10 layers");
			List<String> list = lines(command == 8 ? "maps.txt" : "layers.txt");
			reply.write(list.size());
			for (String line : list) {
				String[] f = line.split(" ", 2);
				writeShort(reply, Integer.parseInt(f[0]));
				writeString(reply, f[1]);
			}
		} else if (command == 9 || command == 11) {
			int id = readShort(in), zoom = in.readUnsignedByte(), x = readShort(in), y = readShort(in);
			log(command + " " + id + " " + zoom + " " + x + " " + y);
			writeShort(reply, id);
			reply.write(zoom);
			writeShort(reply, x);
			writeShort(reply, y);
			List<String> objects = objects((command == 9 ? "map-" : "layer-") + id + ".txt", zoom + " " + x + " " + y + " ");
			if (command == 9 && objects.isEmpty()) {
				byte[] png = drawTile(id, zoom, x, y);
				reply.write(0);
				writeShort(reply, png.length);
				reply.write(png);
			} else {
				reply.write(1);
				writeShort(reply, objects.size());
				for (String object : objects) writeObject(reply, object.split(" "));
			}
		} else if (command == 12) {
			int zoom = in.readUnsignedByte(), x = readInt(in), y = readInt(in);
			log("12 " + zoom + " " + x + " " + y + " " + readString(in));
			return;
		} else if (command == 13) {
			String name = readString(in);
			File photo = new File(data, name + ".png");
			if (!photo.isFile()) {
				log("13 " + name + ": no such photo");
				return;
			}
			log("13 " + name);
			byte[] png = Files.readAllBytes(photo.toPath());
			writeShort(reply, png.length);
			reply.write(png);
			command = 14;
		} else {
			log(command + " ignored");
			return;
		}
		byte[] body = reply.toByteArray();
		synchronized (out) {
			out.write(new byte[] {42, (byte) command, (byte) body.length, (byte) (body.length >> 8)});
			out.write(body);
			out.flush();
		}
	}

	/** An object line: "polygon|line RRGGBB x1 y1 x2 y2 ...", "label X Y text" or "icon N X Y text". */
	static void writeObject(ByteArrayOutputStream out, String[] f) throws IOException {
		int type = f[0].equals("label") ? 0 : f[0].equals("icon") ? 1 : f[0].equals("polygon") ? 2 : 3;
		out.write(type);
		if (type < 2) {
			for (int i = 1; i < type + 3; i++) out.write(Integer.parseInt(f[i]));
			String[] text = new String[f.length - type - 3];
			System.arraycopy(f, type + 3, text, 0, text.length);
			writeString(out, String.join(" ", text).replace("\\n", "\n"));
		} else {
			int color = Integer.parseInt(f[1], 16);
			writeShort(out, color);
			out.write(color >> 16);
			out.write((f.length - 2) / 2);
			for (int i = 2; i < f.length; i++) out.write(Integer.parseInt(f[i]));
		}
	}

	/** A plain tile: the map's colour, its border, the map's id and the tile's zoom/x/y. */
	static byte[] drawTile(int id, int zoom, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(id % 2 == 1 ? new Color(0xE8E0C8) : new Color(0xC8E0E8));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.drawString("map " + id + "  " + zoom + "/" + x + "/" + y, 8, 40);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	static List<String> objects(String file, String tile) throws IOException {
		List<String> objects = new ArrayList<String>();
		if (new File(data, file).isFile()) {
			for (String line : lines(file)) {
				if (line.startsWith(tile)) objects.add(line.substring(tile.length()));
			}
		}
		return objects;
	}

	static List<String> lines(String file) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) lines.add(line.trim());
		}
		return lines;
	}

	static void log(String request) {
		System.out.println(request);
		requests.add(request);
	}

	static int readShort(InputStream in) throws IOException {
		return in.read() | in.read() << 8;
	}

	static int readInt(InputStream in) throws IOException {
		return readShort(in) | readShort(in) << 16;
	}

	static String readString(DataInputStream in) throws IOException {
		byte[] text = new byte[readShort(in)];
		in.readFully(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	static void writeShort(OutputStream out, int value) throws IOException {
		out.write(value);
		out.write(value >> 8);
	}

	static void writeString(OutputStream out, String value) throws IOException {
		byte[] text = value.getBytes(StandardCharsets.UTF_8);
		writeShort(out, text.length);
		out.write(text);
	}
}

package com.telvozo.stubs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the restaurant's network printers (receipt, kitchen, label): ESC/POS over TCP. It listens on the ports
 * it is given (9100 by default), reads each connection as one job, appends the job's text to {@code printer-<port>.txt}
 * (in the directory of the system property {@code printer.dir}, else the temporary directory) and prints it.
 * Images are shown as {@code [QR <text>]} when they hold a QR code, barcodes as {@code [CODE-BARRE <data>]},
 * the drawer kick as {@code [TIROIR]} and the cut as {@code [COUPE]}.
 * Run: {@code PrinterStandIn [port...]}.
 */
public class PrinterStandIn implements AutoCloseable {
    private static final Charset CHARSET = Charset.forName("IBM00858");
    private final ServerSocket server;
    private final Path file;
    private final List<String> jobs = new CopyOnWriteArrayList<>();

    private PrinterStandIn(int port) throws IOException {
        server = new ServerSocket(port);
        file = Paths.get(System.getProperty("printer.dir", System.getProperty("java.io.tmpdir")), "printer-" + server.getLocalPort() + ".txt");
        Thread t = new Thread(this::serve, "printer " + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** Starts a printer on the port (0: a free one). */
    public static PrinterStandIn start(int port) throws IOException {
        return new PrinterStandIn(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The text of the jobs received so far, oldest first. */
    public List<String> jobs() {
        return jobs;
    }

    /** Waits until at least {@code count} jobs came, at most {@code millis}; returns the jobs. */
    public List<String> awaitJobs(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (jobs.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return jobs;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                String text = decode(in.readAllBytes());
                jobs.add(text);
                Files.writeString(file, text + "==========\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println("[printer " + getPort() + "]\n" + text);
            } catch (IOException ex) {
                if (!server.isClosed()) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /** The text an ESC/POS job carries. */
    static String decode(byte[] b) {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xFF;
            int next = i + 1 < b.length ? b[i + 1] : -1;
            if (c != 0x1B && c != 0x1D) {
                text.write(c);
                i++;
                continue;
            }
            sb.append(text.toString(CHARSET));
            text.reset();
            if (c == 0x1B) {
                i += next == 't' ? 3 : next == 'p' ? 5 : 2;
                if (next == 'p') {
                    sb.append("[TIROIR]\n");
                }
            } else if (next == 'V') {
                sb.append("[COUPE]\n");
                i += 3;
            } else if (next == 'v') {
                int w = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8;
                int h = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                sb.append(image(b, i + 8, w, h));
                i += 8 + w * h;
            } else if (next == 'k') {
                int n = b[i + 3] & 0xFF;
                sb.append("[CODE-BARRE ").append(new String(b, i + 6, n - 2, CHARSET)).append("]");
                i += 4 + n;
            } else {
                i += 3;
            }
        }
        return sb.append(text.toString(CHARSET)).toString();
    }

    private static String image(byte[] b, int off, int w, int h) {
        BufferedImage img = new BufferedImage(w * 8, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w * 8; x++) {
                boolean dark = (b[off + y * w + x / 8] & (0x80 >> (x % 8))) != 0;
                img.setRGB(x, y, dark ? 0 : 0xFFFFFF);
            }
        }
        try {
            return "[QR " + new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)))).getText() + "]";
        } catch (Exception ex) {
            return "[IMAGE " + w * 8 + "x" + h + "]";
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String... ports) throws Exception {
        for (String port : ports.length == 0 ? new String[]{"9100"} : ports) {
            PrinterStandIn printer = start(Integer.parseInt(port));
            System.out.println("Printer listening on port " + printer.getPort() + ", jobs in " + printer.file.toAbsolutePath());
        }
        Thread.currentThread().join();
    }
}

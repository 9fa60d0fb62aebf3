import java.applet.*;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

/**
 * Drives the applet as its host does: a stub with the page's parameters, setSize, then update()
 * for each frame. Both parts run these same tests against their own class.
 */
public class IntroJava_Euskal8_AloTest {
    static final int W = 64, H = 48;
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** The host's side: parameters from a map, one folder as document and code base, and a log
     *  of the audio asked for and of what was done with the clip. */
    class Host implements AppletStub, AppletContext {
	final Map<String, String> params = new HashMap<>();
	final List<String> audio = new ArrayList<>();
	final URL base;
	Host( URL base ) { this.base = base; }
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter( String name ) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize( int w, int h ) {}
	public Image getImage( URL u ) { return Toolkit.getDefaultToolkit().createImage(u); }
	public AudioClip getAudioClip( URL u ) {
	    audio.add(u.toString());
	    return new AudioClip() {
		public void play() { audio.add("play"); }
		public void loop() { audio.add("loop"); }
		public void stop() { audio.add("stop"); }
	    };
	}
	public Applet getApplet( String name ) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument( URL u ) {}
	public void showDocument( URL u, String target ) {}
	public void showStatus( String status ) {}
	public void setStream( String key, InputStream stream ) {}
	public InputStream getStream( String key ) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
    }

    /** A host whose page names a W x H bump map, black or with a white raised block, and
     *  the given parameters over a red, unblurred light. */
    Host host( boolean raised, String... params ) throws Exception {
	BufferedImage bump = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
	if( raised ) {
	    Graphics g = bump.getGraphics();
	    g.setColor(Color.white);
	    g.fillRect(16, 12, 32, 24);
	    g.dispose();
	}
	String name = raised ? "raised.png" : "blank.png";
	ImageIO.write(bump, "png", new File(dir.getRoot(), name));
	Host h = new Host(dir.getRoot().toURI().toURL());
	h.params.putAll(Map.of("BumpMapFile", name, "BumpHeight", "255", "Phong", "128",
	    "LightColor", "ff0000", "LightRadius", "100", "Speed", "50", "MotionBlur", "0"));
	for( int i = 0; i < params.length; i += 2 ) h.params.put(params[i], params[i+1]);
	return h;
    }

    /** The applet placed on its page; the first update builds everything. */
    IntroJava_Euskal8_Alo load( Host h ) {
	IntroJava_Euskal8_Alo a = new IntroJava_Euskal8_Alo();
	a.setStub(h);
	a.setSize(W, H);
	frame(a);
	return a;
    }

    static BufferedImage frame( IntroJava_Euskal8_Alo a ) {
	BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
	Graphics g = img.getGraphics();
	a.update(g);
	g.dispose();
	return img;
    }

    /** Places the next frames at the given time after the start. */
    static void at( IntroJava_Euskal8_Alo a, long ms ) {
	a.inicio_ejecucion = System.currentTimeMillis() - ms;
    }

    /** A frame in the 10-15 s gap, where the light has not moved from (0,0). */
    BufferedImage still( Host h ) {
	IntroJava_Euskal8_Alo a = load(h);
	at(a, 12000);
	return frame(a);
    }

    static int[] pixels( BufferedImage img ) { return img.getRGB(0, 0, W, H, null, 0, W); }

    static long brightness( BufferedImage img ) {
	long sum = 0;
	for( int p : pixels(img) ) sum += ((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255);
	return sum;
    }

    @Test public void rendersBumpMapInLightColourPalette() throws Exception {
	BufferedImage raised = still(host(true));
	BufferedImage blank = still(host(false));
	// The block's edge tilts the normals; its flat top and the flat floor do not.
	assertNotEquals(blank.getRGB(16, 24), raised.getRGB(16, 24));
	assertNotEquals(blank.getRGB(32, 12), raised.getRGB(32, 12));
	assertEquals(blank.getRGB(32, 24), raised.getRGB(32, 24));
	assertEquals(blank.getRGB(60, 5), raised.getRGB(60, 5));
	// A red light: black to red below the highlight, then toward white at the light's centre.
	for( int p : pixels(raised) )
	    if( ((p >> 16) & 255) < 255 ) assertEquals(0, p & 0xffff);
	assertEquals(0xffffff, raised.getRGB(0, 0) & 0xffffff);
	int ramp = (raised.getRGB(60, 40) >> 16) & 255;
	assertTrue(ramp > 0 && ramp < 255);
    }

    @Test public void motionBlurAveragesWithThePreviousFrame() throws Exception {
	IntroJava_Euskal8_Alo a = load(host(false, "MotionBlur", "1"));
	at(a, 12000);
	long first = brightness(frame(a));
	assertTrue(brightness(frame(a)) > first);

	a = load(host(false));
	at(a, 12000);
	assertArrayEquals(pixels(frame(a)), pixels(frame(a)));
    }

    @Test public void lightFollowsTheTimelineThenExits() throws Exception {
	IntroJava_Euskal8_Alo a = load(host(false));
	for( long t : new long[] { 1000, 12000, 20000, 32000, 40000 } ) {
	    at(a, t);
	    int[] before = pixels(frame(a));
	    boolean moved = false;
	    // Several frames, so that the light crossing back over one spot can't hide its motion.
	    for( int i = 0; i < 3; i++ ) {
		Thread.sleep(40);
		moved |= !Arrays.equals(before, pixels(frame(a)));
	    }
	    assertEquals("at " + t + " ms", t < 10000 || (t > 15000 && t < 30000) || t > 35000, moved);
	}

	SecurityManager old = System.getSecurityManager();
	int[] status = { -1 };
	System.setSecurityManager(new SecurityManager() {
	    public void checkPermission( Permission p ) {}
	    public void checkExit( int s ) { status[0] = s; throw new SecurityException("exit"); }
	});
	try {
	    at(a, 51000);
	    frame(a);
	    fail("no exit after 50 s");
	} catch( SecurityException e ) {
	    assertEquals(1, status[0]);
	} finally {
	    System.setSecurityManager(old);
	}
    }

    @Test public void loopsItsMusic() throws Exception {
	Host h = host(false);
	load(h);
	// Part 001 asks beside its code base, part 002 beside its document base: here both are h.base.
	assertEquals(List.of(new URL(h.base, "IntroJava_Euskal8_Alo.au").toString(), "loop"), h.audio);
    }

    @Test public void startKeepsAskingForRepaintsUntilStop() throws Exception {
	java.util.concurrent.atomic.AtomicInteger repaints = new java.util.concurrent.atomic.AtomicInteger();
	IntroJava_Euskal8_Alo a = new IntroJava_Euskal8_Alo() {
	    public void repaint() { repaints.incrementAndGet(); }
	};
	a.start();
	Thread.sleep(200);
	assertTrue(repaints.get() > 2);
	a.stop();
	Thread.sleep(60);
	int stopped = repaints.get();
	Thread.sleep(100);
	assertEquals(stopped, repaints.get());
    }

    @Test public void bumpHeightAndPhongAreClamped() throws Exception {
	int[] top = pixels(still(host(true, "BumpHeight", "255")));
	assertArrayEquals(top, pixels(still(host(true, "BumpHeight", "400"))));
	int[] bottom = pixels(still(host(true, "BumpHeight", "-255")));
	assertArrayEquals(bottom, pixels(still(host(true, "BumpHeight", "-400"))));
	assertFalse(Arrays.equals(top, bottom));

	assertArrayEquals(pixels(still(host(true, "Phong", "1"))), pixels(still(host(true, "Phong", "0"))));
	assertArrayEquals(pixels(still(host(true, "Phong", "254"))), pixels(still(host(true, "Phong", "300"))));
    }
}

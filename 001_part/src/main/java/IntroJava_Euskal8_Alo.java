/**
 * Animates a moving light over a bumpy surface derived from an image and loops an audio clip. The
 * first update() call builds everything from applet parameters: per-pixel normals from the image's
 * blurred brightness, a radial falloff table (EnvMap) and a 256-colour palette ramping from black
 * through the light colour to white. The run() thread then repaints about every 20 ms. Each
 * update() moves the light, writes palette indices into TargetPixel and flushes the image built on
 * it. The program exits 50 seconds after setup.
 */
public class IntroJava_Euskal8_Alo extends java.applet.Applet implements Runnable {
    
    private Thread idx_Thread;
    private Thread mb_thread;
    /**
     * Switches update() from one-time setup to per-frame drawing.
     */
    private boolean initialized = false;
    private int idx_w, idx_h;
    
    private boolean animate = true;
    private boolean motionblur = true;
    private String BumpMapFile = new String();
    private java.awt.Image BumpMapImage;
    
    private int BumpHeight = 255;
    private int Lx, Ly, L_Red, L_Green, L_Blue, LightRadius;
    private int phong = 128;
    private java.awt.Image TargetImage;
    /**
     * Holds palette indices 0..255 taken from EnvMap; idx_mis reads this array directly, so
     * rewriting it and flushing TargetImage shows the new frame.
     */
    private int[] TargetPixel;
    private double pi = 3.14159265;
    private double angle, speed = 5.0;
    private byte[][] nx;
    private byte[][] ny;
    private int length;
    double W1, W2;
    private  java.awt.image.MemoryImageSource idx_mis;
    private java.awt.image.ColorModel idx_cm;
    java.util.Date idx_date;
    private int[][] EnvMap;
    public double inicio_ejecucion;
    private java.applet.AudioClip ac;
    
    
    public void init( ) {  }
    // Initialisations...
    public void initialize() {
	// The size must be set first, since every array allocated below is sized from idx_w and idx_h.
	setBumpSize( size().width, size().height );
	getParameters();
	// Must follow getParameters because LightRadius and speed size and scale what it allocates;
	// initColorTable also needs the clamped phong and light colour.
	putParameters();
	initBumpMap();
	initColorTable();
	initEnvMap();
	
	idx_mis = new
	    java.awt.image.MemoryImageSource(idx_w,idx_h,idx_cm,TargetPixel,0,idx_w);
	TargetImage = createImage( idx_mis );
	System.gc();
	initialized = true;
	// The animation timeline in Animate counts from here, after setup.
	inicio_ejecucion = (new java.util.Date()).getTime();
	poner_musiquita_buena();
    }
    
    
    private void poner_musiquita_buena(){
	java.net.URL f = null;
	try{
	    // If building the URL fails, f stays null and is still passed to getAudioClip.
	    f = new java.net.URL(getCodeBase(), "IntroJava_Euskal8_Alo.au");
	}catch (Exception rr){
	    System.out.println("ERROR al leer el sonido!!!!! =:-O");
	}
	ac = getAudioClip(f); // mete el sonido al AudioClip ac.
	ac.loop();
    }
    
    
    private void getParameters() {
	BumpMapFile = getParameter("BumpMapFile");
	// A missing or non-numeric parameter makes parseInt throw.
	BumpHeight = Integer.parseInt(getParameter("BumpHeight"));
	if( BumpHeight > 255 ) BumpHeight = 255;
	if( BumpHeight < -255 ) BumpHeight = -255;
	phong = Integer.parseInt(getParameter("Phong"));
	// Keeping phong within 1..254 keeps both divisors in initColorTable, 255-phong and phong,
	// non-zero.
	if( phong < 1 ) phong = 1;
	if( phong > 254 ) phong = 254;
	// LightColor is read as hex, e.g. "FF8000" gives red 255, green 128, blue 0.
	java.awt.Color C = new java.awt.Color( Integer.parseInt(getParameter("LightColor"),16) );
	L_Red = C.getRed();
	L_Green = C.getGreen();
	L_Blue = C.getBlue();
	LightRadius = Integer.parseInt( getParameter("LightRadius") );
	// Speed is given in tenths, e.g. 50 becomes 5.0.
	speed = (Integer.parseInt( getParameter("Speed")))/10D;
	motionblur = (Integer.parseInt( getParameter("MotionBlur")) == 1);
    }
    
    private void putParameters(){
	TargetPixel = new int[idx_w*idx_h];
	TargetImage = BumpMapImage;
	nx = new byte[idx_w][idx_h];
	ny = new byte[idx_w][idx_h];
	EnvMap = new int[LightRadius][LightRadius];
	// Angular speed in radians per millisecond, with a random factor in [0.5, 1): speed 5 and
	// factor 0.75 give about 0.0118, a full cycle in about 533 ms.
	W1 = pi/1000 * ((Math.random()/2)+0.5) * speed; //Velocidad de la  luz en X
	W2 = pi/1000 * ((Math.random()/2)+0.5) * speed; //Velocidad de la  luz en Y
    }
    
    public void paint( java.awt.Graphics g ) {
	g.setColor( java.awt.Color.black );
	g.fillRect(0,0, size().width,size().height);
	g.setColor( new java.awt.Color(0, 255, 0));
    }
    public void start() {
	if (idx_Thread == null) {
	    idx_Thread = new Thread(this);
	    idx_Thread.start();
	}
	if (ac != null) ac.loop();
    }
    
    public void stop() {
	if (idx_Thread != null) {
	    idx_Thread.stop();
	    idx_Thread = null;
	}
	if (ac != null) ac.stop();
    }
    
    public void run() {
	while( true ) {
	    repaint();
	    try{
		Thread.sleep(20);
	    }catch ( InterruptedException e ){
		System.out.println("interrupido");
	    }
	}
    }
    
    public void update( java.awt.Graphics g ) {
	// The first call paints the black background and initializes; later calls draw frames.
	if( initialized ){
	    Animate();
	    Render();
	    TargetImage.flush();
	    g.drawImage( TargetImage, 0, 0, this);
	}else{
	    paint(g);
	    initialize();
	}
    }
    
    public boolean imageUpdate(java.awt.Image img,
    int infoflags, int x, int y, int width, int height) {
	return true;
    }
    
    private void initBumpMap() {
	int R, G, B;
	int[][] tmp_px = new int[idx_w][idx_h];
	int[][] tmp_height = new int[idx_w][idx_h];
	
	BumpMapImage = getImage(getDocumentBase(), BumpMapFile);
	
	// grabPixels waits for the asynchronously loaded image; if interrupted, unfilled pixels stay
	// 0.
	int[] BumpMapPixel = getPixels( BumpMapImage, idx_w, idx_h );
	BumpMapImage = null;
	
	for( int y = 0;y < idx_h;y ++ ) {
	    for( int x = 0;x < idx_w;x ++ ) {
		java.awt.Color C = new java.awt.Color( BumpMapPixel[y*idx_w + x] );
		R = C.getRed();
		G = C.getGreen();
		B = C.getBlue();
		// Brightness as R+G+B, from 0 to 765.
		tmp_px[x][y] = R + G + B;
	    }
	}
	// 3x3 box blur (wrapping at the edges), scaled by the bump height
	for ( int colm=0; colm<idx_w; colm++){
	    for (int fila=0; fila<idx_h; fila++){
		int light1= tmp_px[colm][fila] + tmp_px[(colm+1)%idx_w][fila] + tmp_px[(colm+idx_w-1)%idx_w][fila] + tmp_px[colm][(fila+1)%idx_h] + tmp_px[colm][(fila+idx_h-1)%idx_h];
		int light2= tmp_px[(colm+1)%idx_w][(fila+1)%idx_h]	+tmp_px[(colm+idx_w-1)%idx_w][(fila+idx_h-1)%idx_h] +	tmp_px[(colm+idx_w-1)%idx_w][(fila+1)%idx_h] + tmp_px[(colm+1)%idx_w][(fila+idx_h-1)%idx_h] ;
		// The 9-pixel sum divided by 9 and by 3 gives 0..255, then scaled by BumpHeight; the byte
		// cast wraps values above 127, e.g. all-white input at height 255 gives 255, which becomes
		// -1.
		tmp_height[colm][fila]=(byte)(((light1+light2)/9)/3F * BumpHeight / 255);
	    }
	}
	
	// normals from the height differences of the neighbours
	// Border pixels are skipped, so their normals stay 0.
	for ( int colm=1; colm<idx_w-1; colm++){
	    for (int fila=1; fila<idx_h-1; fila++){
		nx[colm][fila]=(byte)(tmp_height[colm+1][fila]-tmp_height[colm-1][fila]);
		ny[colm][fila]=(byte)(tmp_height[colm][fila+1]-tmp_height[colm][fila-1]);
	    }
	}
	
	BumpMapPixel=null;
	tmp_px=null;
	tmp_height=null;
    }
    
    private void initEnvMap() {
	float d;
	
	for( int y = 0;y < LightRadius;y ++ ) {
	    for( int x = 0;x < LightRadius;x ++ ) {
		// Falloff is 1 minus distance over LightRadius, e.g. radius 100 at (30,40) gives 0.5,
		// stored as 127; (60,80) gives 0.
		d = (float)(1.0 - Math.sqrt( ((float)x/LightRadius)*((float)x/LightRadius)+
		((float)y/LightRadius)*((float)y/LightRadius) ));
		if( d < 0 ) d = 0;
		EnvMap[x][y] = (int)(255 * d);
	    }
	}
    }
    
    private void initColorTable(){
	byte[] r = new byte[256];
	byte[] g = new byte[256];
	byte[] b = new byte[256];
        // Below index 255-phong, colours rise linearly from black to the light colour.
        for( int idx = 0;idx < 255-phong;idx ++ ) {
	    r[ idx ] = (byte)( L_Red*idx/(255-phong) );
	    g[ idx ] = (byte)( L_Green*idx/(255-phong) );
	    b[ idx ] = (byte)( L_Blue*idx/(255-phong) );
	}
	for( int idx=255-phong; idx<256; idx++ ) {
	    // From 255-phong upward, colours rise from the light colour to white: at index 255 the
	    // offset equals phong, giving 255.
	    r[ idx ] = (byte)( L_Red + ((255-L_Red)* (idx+phong-255)/phong) );
	    g[ idx ] = (byte)( L_Green + ((255-L_Green)* (idx+phong-255)/phong) );
	    b[ idx ] = (byte)( L_Blue + ((255-L_Blue)* (idx+phong-255)/phong) );
	}
	idx_cm = new java.awt.image.IndexColorModel(8, 256, r, g, b);
    }
    
    private int[] getPixels( java.awt.Image I, int w, int h ) {
	int[] Pixels = new int[w*h];
	java.awt.image.PixelGrabber PG = new java.awt.image.PixelGrabber( I, 0, 0, w, h,
            Pixels, 0, w );
	
	try{
	    PG.grabPixels();
	}catch( InterruptedException e ) {}
	return Pixels;
    }
    
    public void setBumpSize( int w, int h ) {
	idx_w = w;
	idx_h = h;
    }
    
    private void Render() {
	int maxIndex = LightRadius - 1;
	
	for( int y = 0; y < idx_h;y ++ ) {
	    for( int x = 0;x < idx_w;x ++ ) {
		// distance to the light, shifted by the normal, clamped to the environment map
		int colm=Math.abs( nx[x][y]-x+Lx);
		int fila=Math.abs( ny[x][y]-y+Ly );
		if (colm>maxIndex)colm=maxIndex;
		if (fila>maxIndex)fila=maxIndex;
		
		if( motionblur )
		    TargetPixel[x + y*(idx_w)] = (EnvMap[colm][fila]>>1) + (TargetPixel[x + y*(idx_w)]>>1);
		else
		    TargetPixel[x + y*(idx_w)] = EnvMap[colm][fila];
	    }
	}
    }
    
    
    private void Animate(){
	idx_date = new java.util.Date();
	double actual_time = idx_date.getTime();
	double elapsed = actual_time - inicio_ejecucion;

	// The light moves during 0–10 s, 15–30 s and 35–50 s; in between, Lx and Ly keep their last
	// values.
	if( elapsed < 10000d && animate ) {
	    // (1+cos)/2 lies in 0..1, so Lx spans 0..idx_w; the phase uses absolute clock time, not
	    // elapsed time.
	    Lx = (int)(idx_w * (1+Math.cos(W1*actual_time))/2);
	    Ly = (int)(idx_h * (1+Math.sin(W2*actual_time))/2);
	}

	if( (elapsed > 15000d) && (elapsed<30000d) && animate ) {
	    Lx = (int)(idx_w * (1+Math.cos(W1*actual_time))/2);
	    Ly = (int)(idx_h * (1+Math.sin(W2*actual_time))/2);
	}

	// Unlike the earlier windows, this one ignores the animate flag.
	if( elapsed > 35000d && elapsed < 50000d) {
	    Lx = (int)(idx_w * (1+Math.cos(W1*actual_time))/2);
	    Ly = (int)(idx_h * (1+Math.sin(W2*actual_time))/2);
	}

	if( elapsed > 50000d ){
            // Ends the whole JVM with status 1.
            System.exit(1);
        }
    }
    
}

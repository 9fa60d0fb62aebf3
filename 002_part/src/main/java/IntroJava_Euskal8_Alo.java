/*
 * Animates a light moving over a bump map made from an image, drawing each frame into an 8-bit
 * indexed pixel buffer. The first update paints the area black and calls initialize, which reads
 * the applet parameters, allocates the buffers, builds the normal maps, the color table and the
 * light falloff table, then loops a sound clip. After that, a background thread calls repaint
 * every 20 ms. Each update then moves the light with Animate, fills TargetPixel with Render, and
 * flushes and draws the image that wraps that array.
 */
import java.awt.Image;

/**
 * Bump-mapping applet: a moving light over a height map built from an image.
 */ 

public class IntroJava_Euskal8_Alo extends java.applet.Applet implements Runnable 
{
    private Thread idx_Thread;
    private Thread mb_thread;
    private boolean initialized = false;
    private int idx_w;
    private int idx_h;

	private boolean animate=true,motionblur=true;
	private String BumpMapFile = new String();
    private Image BumpMapImage;
	private int BumpHeight=255;

	private int Lx,Ly,L_Red,L_Green,L_Blue,LightRadius,phong=128;
    private Image TargetImage;
	private int[] TargetPixel;

	private double pi=3.14159265,angle,speed=5.0;
	private byte nx[][],ny[][];
	private int length;
	double W1,W2;

    private java.awt.image.MemoryImageSource idx_mis;
    private java.awt.image.ColorModel idx_cm;

    java.util.Date idx_date;

	private int EnvMap[][];

public double inicio_ejecucion;


private java.applet.AudioClip ac;

public void init() 
{
}




public void initialize()
{
   	// Size comes first because putParameters allocates from idx_w and idx_h. getParameters must
   	// run before putParameters, since EnvMap's size and W1 and W2 depend on LightRadius and speed.
   	setBumpSize(size().width, size().height);
   	getParameters();
   	putParameters();
   	initBumpMap();
   	initColorTable();
   	initEnvMap();

   	idx_mis = new java.awt.image.MemoryImageSource(idx_w, idx_h,
                                                idx_cm, TargetPixel,
                                                0, idx_w); 
   	TargetImage = createImage(idx_mis);
   	System.gc();
	initialized = true;
        // Start time in milliseconds; Animate measures its schedule from it.
        inicio_ejecucion=new java.util.Date().getTime();
 poner_musiquita_buena();
}

private void poner_musiquita_buena()
{
 java.net.URL urltrompa=null;
 try{
  // The clip name is resolved relative to the page that holds the applet.
  urltrompa=new java.net.URL(getDocumentBase(),"IntroJava_Euskal8_Alo.au");
 }
 catch(Exception e)
 {
  System.out.println("ERROR al leer el sonido!!!!! =:-O");
 }
 ac = getAudioClip(urltrompa);
 ac.loop();
}


private void getParameters() 
{
 	BumpMapFile=getParameter("BumpMapFile");
 	// getParameter returns null for a missing parameter, and parseInt then throws
 	// NumberFormatException, so every numeric parameter is required.
 	BumpHeight=Integer.parseInt(getParameter("BumpHeight"));
 	if (BumpHeight>255) BumpHeight=255;
 	if (BumpHeight<-255) BumpHeight=-255;
 	phong=Integer.parseInt(getParameter("Phong"));
 	// Keeping phong within 1..254 keeps both divisors in initColorTable, 255-phong and phong,
 	// nonzero.
 	if (phong<1) phong=1;
 	if (phong>254) phong=254;
    // LightColor is read as hex, so "FF8000" gives red 255, green 128, blue 0.
    java.awt.Color MyColor = new java.awt.Color(Integer.parseInt(getParameter("LightColor"), 16)); 
 	L_Red=MyColor.getRed();
 	L_Green=MyColor.getGreen();
 	L_Blue=MyColor.getBlue();
 	LightRadius=Integer.parseInt(getParameter("LightRadius"));
 	// Speed is given in tenths, so 25 becomes 2.5.
 	speed=(Integer.parseInt(getParameter("Speed"))/10.0);
 	if (Integer.parseInt(getParameter("MotionBlur"))==1) motionblur=true; else motionblur=false;
}





private void putParameters() 
{
 	TargetPixel=new int [idx_w*idx_h];
	TargetImage=BumpMapImage;
 	nx=new byte[idx_w][idx_h];
 	ny=new byte[idx_w][idx_h];
 	EnvMap = new int[LightRadius][LightRadius];
 	// Angular rate in radians per millisecond, with a random factor from 0.5 to 1.0. With speed 5
 	// and factor 1 it is about 0.0157, one cycle per 400 ms.
 	W1=(pi/1000.0)*(Math.random()/2.0+0.5)*speed;
 	W2=(pi/1000.0)*(Math.random()/2.0+0.5)*speed;
}


     public void paint(java.awt.Graphics draw_context) 
     {
	 draw_context.setColor(java.awt.Color.black);
	 draw_context.fillRect(0,0,size().width,size().height);
         draw_context.setColor(new java.awt.Color(0,255,0)); 
     }

     public void start() 
     {
         // A thread is created only when none is running, so repeated start calls don't stack
         // threads.
         if (idx_Thread == null) 
	 {
             idx_Thread = new Thread(this);
             idx_Thread.start();
         }
         if (ac != null) ac.loop();
     }

     public void stop() 
     {
         if(idx_Thread != null) 
	 {
             idx_Thread.stop();
             idx_Thread = null;
         }
         if (ac != null) ac.stop();
     }

     public void run() 
     {
         while (true) 
	 {
             repaint();
	     try { Thread.sleep(20); } 
	     catch (InterruptedException e) { System.out.println("interrupido"); }
         }
     }

     public void update(java.awt.Graphics g) 
     {
      
	 // The first update initializes instead of drawing, because the buffers don't exist yet.
	 if(initialized)
	 {
	     Animate();
		    Render();
	     // Flushing makes the image read TargetPixel again, so the new frame appears.
	     TargetImage.flush();
	     g.drawImage(TargetImage,0,0,this);
	    }
	    else  
	       {
		  paint(g); 
		  initialize();
	       }
	}


     public boolean imageUpdate(java.awt.Image img, int infoflags,
			      int x, int y, int width, int height) 
     {
	 return true;
     }





     private void initBumpMap() 
     {
         // Each entry holds R+G+B, in the range 0..765.
         int [][] VLuminance=new int[idx_w][idx_h];
	 int [][] V=new int[idx_w][idx_h];
         int x,y;
	 
	 /* Load Image */
	 BumpMapImage=getImage(getDocumentBase(),BumpMapFile);
	 int [] iPixel=getPixels(BumpMapImage,idx_w, idx_h);
	 BumpMapImage=null;

	 /* Create Height Map (From Image) */
 	 for(y=0;y<idx_h;y++) 
	    for(x=0;x<idx_w;x++) 
	    {
		java.awt.Color MyTempColor = new java.awt.Color(iPixel[y*idx_w+x]);
		    int R=MyTempColor.getRed(); 
		    int G=MyTempColor.getGreen(); 
		    int B=MyTempColor.getBlue(); 
		    VLuminance[x][y]=R+G+B;
	    }

	 /* Smooth with a 3x3 box filter (wrapping at the edges) */
	 for(x=0;x<idx_w;x++) 
	    for(y=0;y<idx_h;y++) 
	    {
		// Neighbour indices wrap around, so edge pixels average with the opposite edge.
		V[x][y]=(VLuminance[x][y]
			+VLuminance[(x+1)%idx_w][y]+VLuminance[(x+idx_w-1)%idx_w][y]
			+VLuminance[x][(y+1)%idx_h]+VLuminance[x][(y+idx_h-1)%idx_h]
			+VLuminance[(x+1)%idx_w][(y+1)%idx_h]+VLuminance[(x+idx_w-1)%idx_w][(y+idx_h-1)%idx_h]
			+VLuminance[(x+idx_w-1)%idx_w][(y+1)%idx_h]+VLuminance[(x+1)%idx_w][(y+idx_h-1)%idx_h])/9;
		// Dividing by 3 brings the sum back to 0..255, and BumpHeight then scales it. For example,
		// a smoothed sum of 600 with BumpHeight 128 gives 200*128/255 = 100.
		V[x][y]=(byte)((V[x][y]/3.0f)*(BumpHeight)/255);
	    }

	 /* Create Normal Map */
	 
	 for(x=1;x<idx_w-1;x++) 
	    for(y=1;y<idx_h-1;y++) 
	    {
		// Central differences; border rows and columns keep their default value of 0.
		nx[x][y]=(byte)(V[(x+1)][y]-V[(x-1)][y]); 	
		ny[x][y]=(byte)(V[x][(y+1)]-V[x][(y-1)]); 
	    }
	 V=null;

     }




    private void initEnvMap() 
     {
         float x,y,r1;
         float radius=LightRadius;
         int i,j;

	 for(j=0;j<LightRadius;j++) 
	    for(i=0;i<LightRadius;i++) 
	    {
		// i and j are offsets from the light centre as fractions of the radius. With LightRadius
		// 100, i=30 and j=40 give r=0.5 and an entry of 127. Entries at or beyond the radius are
		// 0.
		x=i/radius;
		y=j/radius;
		r1=(float)(1-Math.sqrt(x*x+y*y));
		if (r1<0) r1=0;
		EnvMap[i][j]=(int)(255.0f*r1);
	    }
     }




    private void initColorTable() 
    {
         byte [] red=new byte[256];
         byte [] green=new byte[256];
         byte [] blue=new byte[256];
         int i;

	 // Indices 0..254-phong ramp from black to the light color, and the rest ramp to white. With
	 // phong 128, index 255 gets L+(255-L)*128/128 = 255.
	 for(i=0;i<(255-phong);i++) 
	 {
             red[i]=(byte)((L_Red)*i/(255-phong));
             green[i]=(byte)((L_Green)*i/(255-phong));
             blue[i]=(byte)((L_Blue)*i/(255-phong));
         }
	 for(i=255-phong;i<256;i++)  
	 {
             red[i]=(byte)((L_Red)+((255-L_Red)*(i+phong-255)/(phong)));
             green[i]=(byte)((L_Green)+((255-L_Green)*(i+phong-255)/(phong)));
             blue[i]=(byte)((L_Blue)+((255-L_Blue)*(i+phong-255)/(phong)));
         }
 
         idx_cm = new java.awt.image.IndexColorModel(8, 256,
                                                 red, green, blue); 
     }
    
    private int[] getPixels(java.awt.Image img, int w, int h) 
    {
	int[] pixels = new int[w * h];
        java.awt.image.PixelGrabber pg = 
	    new java.awt.image.PixelGrabber(img, 0, 0, w, h, pixels, 0, w);

        try 
	{ 
	    // An interruption is ignored, and the array is returned as it stands.
	    pg.grabPixels();
	}
	catch (InterruptedException e) 
	{}
	return pixels;
    }

     public void setBumpSize(int w, int h) 
     {
         idx_w = w;
         idx_h = h;
     }



     private void Render() 
     {
         int i, j;
	 
	 int Y,X;
         int rX,rY;

	 // Largest valid EnvMap index, used to clamp the lookups.
	 X=(LightRadius-1);
	 Y=(LightRadius-1);
         for(i = 0; i < idx_h; i++) 
	 {

	     j = i * idx_w;
	     for(int k = 0; k < idx_w; k++) 
	     {

		// The pixel's offset from the light, shifted by the surface normal. Clamping sends distant
		// pixels to the near-dark last table entry.
		rX=Math.abs(nx[k][i]-k+Lx);
		rY=Math.abs(ny[k][i]-i+Ly);
		if (rX>X) rX=X;
		if (rY>Y) rY=Y; 
		    // Motion blur averages the new and old values: old 200 and new 100 give 150.
		    if(motionblur) TargetPixel[k+j] = (EnvMap[rX][rY] >> 1) + (TargetPixel[k+j] >> 1);
		    else TargetPixel[k+j] = EnvMap[rX][rY];

  	     }

	 }
     }



	private void Animate()
	{
	 double interv_tiempo, interv_tiempo2;
	 idx_date = new java.util.Date();
	 interv_tiempo= idx_date.getTime();

	 interv_tiempo2=interv_tiempo-inicio_ejecucion; //tiempo transcurrido desde el inicio
	 if (interv_tiempo2<10000 && animate==true)
	 {
	        // Lx and Ly span 0..idx_w and 0..idx_h. The light moves during 0-10 s and 15-30 s, and
	        // it holds still in the gaps between.
	        Lx=(int)(((Math.cos(interv_tiempo*W1)+1)*idx_w)/2);
	        Ly=(int)(((Math.sin(interv_tiempo*W2)+1)*idx_h)/2);
	}
	 if (interv_tiempo2>15000 && interv_tiempo2<30000 && animate==true)
	 {
	        Lx=(int)(((Math.cos(interv_tiempo*W1)+1)*idx_w)/2);
	        Ly=(int)(((Math.sin(interv_tiempo*W2)+1)*idx_h)/2);
	}
	// This window moves the light whatever the value of animate.
	if (interv_tiempo2>35000 && interv_tiempo2<50000)
	{

	        Lx=(int)(((Math.cos(interv_tiempo*W1)+1)*idx_w)/2);
	        Ly=(int)(((Math.sin(interv_tiempo*W2)+1)*idx_h)/2);
	}
	if (interv_tiempo2>50000)
	{
	// After 50 seconds the whole program ends.
	System.exit(1);
	}
	}

}

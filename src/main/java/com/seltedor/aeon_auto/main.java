/*
 * Draws a motorcycle dashboard on an Android Auto car screen from text frames sent by a Bluetooth
 * LE box, and hosts the phone-side activity that requests permissions and edits stored settings.
 * Ble scans, connects and subscribes to one characteristic, and each notification goes to Donnees.
 * Donnees parses the lines into shared volatile fields, which Affichage and Alertes read on a 40
 * ms main-thread loop run by CompteurScreen. Relais writes commands back through Ble.envoyer, and
 * MenuScreen offers these actions on the car. The activity part and the car part share the
 * "aeon_auto" preferences: the device address remembered on connection and the timed relay
 * duration chosen on the phone.
 */
package com.seltedor.aeon_auto;

import android.app.Activity;
import android.app.Presentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.car.app.AppManager;
import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.validation.HostValidator;
import androidx.core.graphics.drawable.IconCompat;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.RuntimePermissions;
import anywheresoftware.b4a.phone.Phone;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Phone-side activity; its nested static classes run the car dashboard and keep their state in
 * static fields, so they work without any instance of this activity.
 */
public class main extends Activity implements B4AActivity{
	/**
	 * Set in onCreate and onResume, and cleared in onPause unless dontPause is set; the generated
	 * subs below reach their views through it, so they assume an activity is current.
	 */
	public static main mostCurrent;
	static boolean afterFirstLayout;
	/**
	 * True until the first afterFirstLayout completes; it is passed to activity_create as the
	 * first-time flag.
	 */
	static boolean isFirst = true;
    private static boolean processGlobalsRun = false;
	BA activityBA;
    ActivityWrapper _activity;
    java.util.ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = true;
    /**
     * Set in onPause when the activity is not finishing, so that a later onCreate can finish the
     * older instance; cleared in onDestroy.
     */
    public static WeakReference<Activity> previousOne;
    public static boolean dontPause;
    public static BA processBA;
    BALayout layout;
	/**
	 * Lazily cached lookups; null means the sub has not been checked yet.
	 */
	private Boolean onKeySubExist = null;
	private Boolean onKeyUpSubExist = null;
    public static RuntimePermissions _permissions;
    public static Phone _phone;
	public Common __c = null;
	public LabelWrapper _lblstatus = null;
	public ButtonWrapper _btnautoriser = null;
	public ButtonWrapper _btnoublier = null;
	public ButtonWrapper _btntempo = null;
	/**
	 * Selectable timed relay durations in seconds, filled in _globals; _btntempo_click steps
	 * through them in order.
	 */
	public static int[] _tempochoices;
	/**
	 * Cache for decode: the first three parts are computed on first use, and the fourth is
	 * overwritten on every call.
	 */
	private static byte[][] keyParts;
	
	/**
	 * Turns the latest frame into a bitmask of active warnings, one bit per BITS index, and
	 * debounces it into affiche, which the drawing code reads. BITS, TEXTES and ICONE are parallel
	 * arrays: index i gives the flag, the label and the Icones index of warning i.
	 */
	public static class Alertes {
		static final int[] BITS={Donnees.HUILE,Donnees.CHARGE,Donnees.TEMP,Donnees.MOTEUR,Donnees.ABS,Donnees.PNEUS,Donnees.BEQUILLE,Donnees.VERGLAS,Donnees.RESERVE};
		static final String[] TEXTES={"HUILE","CHARGE","TEMP. MOTEUR","MOTEUR","ABS","PNEUS","BÉQUILLE","VERGLAS","RÉSERVE"};
		static final int[] ICONE={4,6,5,8,9,10,7,11,3};
		/**
		 * Bits 0 to 2 (oil, charge, engine temperature) are the red warnings that flash and beep.
		 */
		static final int MASQUE_ROUGE=7;
		static final long ANTI_REBOND=500;
		static final boolean BIP=true;
		/**
		 * affiche is the mask on screen. candidat and depuis hold the latest computed mask and the
		 * time it last changed. tone is created on the first beep.
		 */
		static volatile int affiche=0;static int candidat=0;static long depuis=0;static ToneGenerator tone;
		/**
		 * Returns 0 for stale data, so no warning outlives a lost link. On top of the raw flags it
		 * adds derived warnings: temp at 105 or above sets the temperature bit, and a voltage
		 * under 12.0 V (tension is in tenths) above 1500 rpm sets the charge bit. The side-stand
		 * bit is dropped at 5 km/h or less. Example: flags 0x0410 (oil and side stand) at 3 km/h
		 * gives just 1<<0.
		 */
		static int calculer(){
			int m=0;if(!Donnees.frais())return 0;int f=Donnees.flags;
			for(int i=0;i<BITS.length;i++)if((f&BITS[i])!=0)m|=1<<i;
			if(Donnees.temp>=105)m|=1<<2;if(Donnees.tension>=0&&Donnees.tension<120&&Donnees.regime>1500)m|=1<<1;
			if(Donnees.vitesse<=5)m&=~(1<<6);return m;
		}
		// An alert set is only shown once it has stayed unchanged for ANTI_REBOND ms
		static boolean maj(){
			// Example: the mask turns to 1 at t=0, so candidat=1 and depuis=0. At t=520 it is
			// still 1 and differs from affiche, and 520 ≥ 500, so affiche becomes 1; the red oil
			// bit is new, so a beep sounds and true is returned. Any change before 500 ms restarts
			// the wait.
			int m=calculer();long n=System.currentTimeMillis();
			if(m!=candidat){candidat=m;depuis=n;}
			// nouveau counts only red bits that were off before, so losing a warning or gaining an
			// orange one never beeps.
			if(candidat!=affiche&&n-depuis>=ANTI_REBOND){boolean nouveau=(candidat&~affiche&MASQUE_ROUGE)!=0;affiche=candidat;if(BIP&&nouveau)bip();return true;}
			return false;
		}
		static boolean rouge(){return (affiche&MASQUE_ROUGE)!=0;}
		/**
		 * Lazily creates the tone generator on the notification stream and plays a 600 ms beep;
		 * any exception is ignored, so drawing goes on.
		 */
		static void bip(){try{if(tone==null)tone=new ToneGenerator(AudioManager.STREAM_NOTIFICATION,ToneGenerator.MAX_VOLUME);tone.startTone(ToneGenerator.TONE_PROP_BEEP2,600);}catch(Exception ignore){}}
	}
	/**
	 * Bitmaps loaded once from assets: an on and an off version for each NOMS entry, plus gear
	 * images with index 0 for neutral and 1 to 6 for the gears. The drawing code indexes on and
	 * off with the same index as Affichage.V_BITS and Alertes.ICONE, so the NOMS order must stay
	 * aligned with both.
	 */
	public static class Icones {
		static final String[] NOMS={"v_cligno_g","v_croisement","v_route","v_reserve","v_huile","v_temp","v_charge","v_bequille","v_alerte","v_abs","v_pneus","v_verglas","v_cligno_d"};
		static final Bitmap[] on=new Bitmap[NOMS.length],off=new Bitmap[NOMS.length],rapports=new Bitmap[7];
		static boolean charge=false;
		/**
		 * charge makes later calls no-ops; it is set after all loads, even when some files failed.
		 */
		static void charger(Context c){if(charge)return;AssetManager am=c.getAssets();
			for(int i=0;i<NOMS.length;i++){on[i]=lire(am,NOMS[i]+".png");off[i]=lire(am,NOMS[i]+"_off.png");}
			rapports[0]=lire(am,"rapport_n.png");for(int i=1;i<=6;i++)rapports[i]=lire(am,"rapport_"+i+".png");charge=true;
		}
		/**
		 * Returns null for a missing or unreadable asset after logging it; icone skips null
		 * bitmaps, so a missing file leaves a blank spot. The stream is closed in every case.
		 */
		static Bitmap lire(AssetManager am,String n){InputStream in=null;try{in=am.open(n);return BitmapFactory.decodeStream(in);}catch(Exception e){Log.e("AEON","Icône manquante : "+n);return null;}finally{try{if(in!=null)in.close();}catch(Exception ig){}}}
	}
	/**
	 * Drawing code that shares one Paint, a few rectangles and one Path, reused on every frame;
	 * since each call mutates them, drawing calls must not overlap.
	 */
	public static class Affichage {
		static final boolean CLIGNO_LOGICIEL = false;
		/**
		 * ZONE_JAUNE and ZONE_ROUGE are rpm thresholds, not colours, even though they sit in this
		 * list.
		 */
		final static int BORD=0xFF3A4652,FOND_HAUT=0xFF2A3540,FOND_BAS=0xFF161C22,REFLET=0x12FFFFFF,TEXTE=0xFFEDF1F4,GRADUATION=0xFFB9C0C6,CHIFFRE=0xFFD2F4F0,ZONE_JAUNE=8000,ZONE_ROUGE=10000;
		final static int ETEINT=0xFF2A333B,VERT=0xFF6EE646,TEXTE_ETEINT=0xFF4A535B,VERT_TEMP=0xFF3CC85A,TURQUOISE=0xFF35A8A8,BLANC_BATT=0xFFE6E9EC,ORANGE=0xFFF0A028,ROUGE=0xFFE5402F,PANNEAU_ALERTES=0xFF24282C;
		final static int CERCLE=0xFF1FA59B,CERCLE_G=0xFF1C4C50,CERCLE_D=0xFF15252C,GRIS=0xFF9AA4AD;
		/**
		 * The segments of the rev arc span 0 to RPM_MAX, so each of the 60 segments covers 200
		 * rpm.
		 */
		final static int SEGMENTS=60,RPM_MAX=12000;
		/**
		 * Colour stops that couleurRegime matches to the thresholds 0, 4400, 8000, 10000 and 12000
		 * rpm.
		 */
		final static int[] DEGRADE={VERT_TEMP,VERT,ORANGE,ROUGE,ROUGE};
		/**
		 * Fifteen cells of the compact 5-by-3 grid, each an index into V_BITS or -1 for an empty
		 * cell; the first row holds left indicator, low beam, high beam, reserve and right
		 * indicator.
		 */
		final static int[] ORDRE_GRILLE={0,1,2,3,12,4,5,6,7,8,-1,9,10,11,-1};
		/**
		 * Index i here must match Icones.NOMS[i], because voyant uses the same index for the flag
		 * test and for the bitmap.
		 */
		final static int[] V_BITS={Donnees.CLIGN_G,Donnees.CROISEMENT,Donnees.ROUTE,Donnees.RESERVE,Donnees.HUILE,Donnees.TEMP,Donnees.CHARGE,Donnees.BEQUILLE,Donnees.MOTEUR,Donnees.ABS,Donnees.PNEUS,Donnees.VERGLAS,Donnees.CLIGN_D};
		final static Paint p=new Paint(Paint.ANTI_ALIAS_FLAG),pb=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		final static RectF r=new RectF(),ri=new RectF(),rb=new RectF();final static Path chemin=new Path();
		final static Typeface GRAS=Typeface.create("sans-serif",Typeface.BOLD),CONDENSE=Typeface.create("sans-serif-condensed",Typeface.BOLD),NORMAL=Typeface.create("sans-serif",Typeface.NORMAL);
		/**
		 * d is the density scale, used as one dp. After the clear to black, a zero-sized area
		 * draws nothing more. The card is inset by one dp; when warnings are shown, the alert
		 * column is drawn at the left and the card starts after it plus 6 dp. The layout is chosen
		 * by aspect ratio: an 800 by 480 card (ratio 1.67) gets large, a 400 by 480 card (0.83)
		 * gets compact.
		 */
		static void dessiner(Canvas c,Rect b,float d){c.drawColor(0xFF000000);if(b.width()<=0||b.height()<=0)return;
			RectF z=new RectF(b.left+d,b.top+d,b.right-d,b.bottom-d);RectF carte=new RectF(z);boolean alertes=Alertes.affiche!=0;if(alertes){float aw=colonneAlertes(c,z,d);carte.left=z.left+aw+6*d;}
			// A new gradient is set for the card fill and cleared right after, because p is shared
			// by every later draw call.
			p.setShader(new LinearGradient(0,carte.top,0,carte.bottom,FOND_HAUT,FOND_BAS,Shader.TileMode.CLAMP));p.setStyle(Paint.Style.FILL);float rr=14*d;c.drawRoundRect(carte,rr,rr,p);p.setShader(null);
			// The reflection quad is drawn under a rounded clip so it follows the card corners;
			// save and restore keep that clip from affecting later drawing.
			c.save();chemin.reset();chemin.addRoundRect(carte,rr,rr,Path.Direction.CW);c.clipPath(chemin);chemin.reset();chemin.moveTo(carte.left,carte.top);chemin.lineTo(carte.left+carte.width()*0.83f,carte.top);chemin.lineTo(carte.left+carte.width()*0.38f,carte.bottom);chemin.lineTo(carte.left,carte.bottom);chemin.close();p.setColor(REFLET);c.drawPath(chemin,p);c.restore();
			p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2*d);p.setColor(BORD);c.drawRoundRect(carte,rr,rr,p);
			// While a red warning is displayed the border flashes: an even time/300 draws it,
			// giving 300 ms on and 300 ms off.
			if(Alertes.rouge()&&(System.currentTimeMillis()/300)%2==0){p.setStrokeWidth(5*d);p.setColor(ROUGE);c.drawRoundRect(carte,rr,rr,p);}
			p.setStyle(Paint.Style.FILL);boolean f=Donnees.frais();float ratio=carte.width()/carte.height();if(ratio<1.15f)compact(c,carte,d,f);else large(c,carte,d,f);
		}
		/**
		 * Positions are fractions of the card width and height. With stale data, rpm and flags are
		 * 0 and values show as --. The gauge ratios map fuel 0 to 100 %, temperature 40 to 120 (85
		 * gives 0.5625) and voltage in tenths from 110 to 150 (138 gives 0.7). The sentinels -1,
		 * -99 and -1 mean no value and pass a ratio of -1, which greys the value.
		 */
		static void large(Canvas c,RectF r,float d,boolean f){float w=r.width(),h=r.height(),x=r.left,y=r.top;
			int rpm=f?Donnees.regime:0,flg=f?Donnees.flags:0;
			arcRegime(c,x+w*0.035f,x+w*0.965f,y+h*0.07f,h*0.08f,h*0.085f,rpm,d);
			// ta turns red at 105 or above or with the TEMP flag. ba turns red under 12.0 V or
			// with the CHARGE flag, without the rpm condition that Alertes.calculer adds.
			float jx=x+w*0.030f,jw=w*0.210f,jh=h*0.055f;int e=Donnees.essence,t=Donnees.temp,b=Donnees.tension;boolean ta=f&&(t>=105||(flg&Donnees.TEMP)!=0),ba=f&&b>=0&&(b<120||(flg&Donnees.CHARGE)!=0);
			jauge(c,"ESSENCE",f&&e>=0?e+" %":"--",f&&e>=0?e/100f:-1,(flg&Donnees.RESERVE)!=0?ORANGE:TURQUOISE,jx,y+h*0.380f,jw,jh,d);jauge(c,"TEMP",f&&t>-99?t+"":"--",f&&t>-99?(t-40)/80f:-1,ta?ROUGE:VERT_TEMP,jx,y+h*0.535f,jw,jh,d);jauge(c,"BATT",f&&b>=0?String.format(Locale.FRANCE,"%.1f V",b/10f):"--",f&&b>=0?(b-110)/40f:-1,ba?ROUGE:BLANC_BATT,jx,y+h*0.690f,jw,jh,d);
			float cx=x+w*0.510f;p.setTypeface(GRAS);p.setTextAlign(Paint.Align.CENTER);p.setTextSize(h*0.420f);p.setColor(f?TEXTE:TEXTE_ETEINT);c.drawText(f?String.valueOf(Donnees.vitesse):"--",cx,y+h*0.710f,p);ligneEtat(c,cx,y+h*0.790f,jh,w*0.400f,f);
			// Fake bold is switched off again at the end because the shared Paint would keep it
			// for later calls.
			float rx=x+w*0.855f,ry=y+h*0.510f,rd=Math.min(h*0.165f,w*0.100f);rapportRond(c,rx,ry,rd,f,d);p.setTypeface(NORMAL);p.setFakeBoldText(true);p.setTextAlign(Paint.Align.CENTER);p.setTextSize(h*0.052f);p.setColor(f?TEXTE:TEXTE_ETEINT);c.drawText(f?rpm+" tr/min":"-- tr/min",rx,y+h*0.765f,p);p.setFakeBoldText(false);
			// The warning lights fill one row of V_BITS.length equal cells, each with 8 % side
			// gaps.
			int n=V_BITS.length;float vy=y+h*0.830f,vh=h*0.120f,sx=x+w*0.025f,step=w*0.950f/n;for(int i=0;i<n;i++){Affichage.r.set(sx+i*step+step*0.080f,vy,sx+(i+1)*step-step*0.080f,vy+vh);voyant(c,i,Affichage.r,flg);}
		}
		/**
		 * Layout for tall cards: a flatter rev arc, the speed sized to the smaller of 20 % of
		 * height and 40 % of width, a gear dial with four text lines beside it, and a 5-by-3 grid
		 * of lights at the bottom. Side margins are 6 % of the width.
		 */
		static void compact(Canvas c,RectF r,float d,boolean f){float mx=r.width()*0.060f,x=r.left+mx,w=r.width()-2*mx,y=r.top,h=r.height();int rpm=f?Donnees.regime:0,flg=f?Donnees.flags:0;arcRegime(c,x,x+w,y+h*0.030f,h*0.040f,h*0.050f,rpm,d);float cx=x+w/2;p.setTypeface(GRAS);p.setTextAlign(Paint.Align.CENTER);p.setTextSize(Math.min(h*0.200f,w*0.400f));p.setColor(f?TEXTE:TEXTE_ETEINT);c.drawText(f?String.valueOf(Donnees.vitesse):"--",cx,y+h*0.360f,p);ligneEtat(c,cx,y+h*0.410f,Math.min(h*0.032f,w*0.070f),w,f);
			// The four lines (rpm, fuel, temperature, battery) are spread over the dial's height.
			// Each line starts at size lh and is shrunk by ajuster to fit tw; the size is reset
			// for each line because ajuster changes the shared Paint.
			float rr=Math.min(h*0.090f,w*0.200f),ry=y+h*0.450f;rapportRond(c,x+rr,ry+rr+d*4,rr,f,d);float tx=x+2*rr+w*0.060f,tw=x+w-tx,lh=Math.min(h*0.030f,tw*0.130f);int e=Donnees.essence,t=Donnees.temp,b=Donnees.tension;String[] lig={f?rpm+" tr/min":"-- tr/min",""+(f&&e>=0?e+" %":"--"),"TEMP "+(f&&t>-99?t+"":"--"),"BATT "+(f&&b>=0?String.format(Locale.FRANCE,"%.1f V",b/10f):"--")};p.setTypeface(CONDENSE);p.setTextAlign(Paint.Align.LEFT);for(int i=0;i<4;i++){p.setTextSize(lh);p.setColor(f?TEXTE:TEXTE_ETEINT);ajuster(lig[i],tw);c.drawText(lig[i],tx,ry+rr*2*(i+0.75f)/4,p);}
			// Cell i sits at row i/5 and column i%5, so the 15 ORDRE_GRILLE entries fill three
			// rows.
			float gy=y+h*0.690f,gh=h*0.280f,cw=w/5,rh=gh/3;for(int i=0;i<ORDRE_GRILLE.length;i++){int row=i/5,col=i%5;Affichage.r.set(x+col*cw+cw*0.080f,gy+row*rh+rh*0.080f,x+(col+1)*cw-cw*0.080f,gy+(row+1)*rh-rh*0.080f);voyant(c,ORDRE_GRILLE[i],Affichage.r,flg);}
		}
		// Rev counter drawn as segments along a circular arc of the given sagitta
		static void arcRegime(Canvas c,float x1,float x2,float y,float sagitta,float ep,int rpm,float d){float s=sagitta,w=x2-x1,R=(w*w/4+s*s)/(2*s),cx=(x1+x2)/2,cy=y+R;double demi=Math.asin((w/2)/R),span=2*demi,dst=span/SEGMENTS;int allums=Math.round(Math.min(1f,Math.max(0,rpm)/(float)RPM_MAX)*SEGMENTS);float rin=R-ep;p.setStyle(Paint.Style.FILL);for(int i=0;i<SEGMENTS;i++){double a=-demi+i*dst+0.14*dst,b=-demi+(i+1)*dst-0.14*dst;int col=couleurRegime((i+0.5f)*RPM_MAX/SEGMENTS);p.setColor(i<allums?col:0x48000000|(col&0x00FFFFFF));chemin.reset();chemin.moveTo(cx+(float)(R*Math.sin(a)),cy-(float)(R*Math.cos(a)));chemin.lineTo(cx+(float)(R*Math.sin(b)),cy-(float)(R*Math.cos(b)));chemin.lineTo(cx+(float)(rin*Math.sin(b)),cy-(float)(rin*Math.cos(b)));chemin.lineTo(cx+(float)(rin*Math.sin(a)),cy-(float)(rin*Math.cos(a)));chemin.close();c.drawPath(chemin,p);}
			// The radius above comes from chord w and sagitta s as R = (w²/4 + s²)/(2s): w 800 and
			// s 40 give R 2020 and a half-angle of asin(400/2020), about 0.2 rad. At 6000 rpm,
			// round(0.5*60) = 30 segments are lit; unlit ones keep their hue at alpha 0x48, and
			// each segment leaves 14 % of its angle free at each end. Here a label is drawn every
			// 1000 rpm from 0 to 12 on the inner radius, with ticks only for 1 to 11 and labels
			// turning red from ZONE_ROUGE.
			float trMaj=rin-ep*0.10f,trMin=rin-ep*0.26f;p.setTypeface(GRAS);p.setTextAlign(Paint.Align.CENTER);p.setTextSize(ep*0.62f);p.setStrokeWidth(Math.max(1.5f*d,ep*0.05f));Paint.FontMetrics fm=p.getFontMetrics();for(int k=0;k<=RPM_MAX/1000;k++){double a=-demi+k*span*1000.0/RPM_MAX;float s2=(float)Math.sin(a),c2=(float)Math.cos(a);if(k>0&&k<12){p.setStyle(Paint.Style.STROKE);p.setColor(couleurRegime(k*1000));c.drawLine(cx+trMaj*s2,cy-trMaj*c2,cx+trMin*s2,cy-trMin*c2,p);p.setStyle(Paint.Style.FILL);}p.setColor(k*1000>=ZONE_ROUGE?ROUGE:GRADUATION);c.drawText(String.valueOf(k),cx+s2*rin,cy-c2*rin+ep*0.62f-(fm.ascent+fm.descent)/2,p);}p.setStyle(Paint.Style.FILL);
		}
		/**
		 * Finds the first threshold at or above rpm and blends the two neighbouring DEGRADE stops
		 * linearly. Example: 6200 lies halfway between 4400 and 8000, so t = 0.5 between VERT and
		 * ORANGE. Zero or less gives the first stop, and anything above 12000 gives the last.
		 */
		static int couleurRegime(float rpm){if(rpm<=0)return DEGRADE[0];float[] seuil={0,ZONE_JAUNE*0.55f,ZONE_JAUNE,ZONE_ROUGE,RPM_MAX};for(int i=1;i<seuil.length;i++)if(rpm<=seuil[i])return melange(DEGRADE[i-1],DEGRADE[i],(rpm-seuil[i-1])/(seuil[i]-seuil[i-1]));return DEGRADE[DEGRADE.length-1];}
		/**
		 * Interpolates each 8-bit red, green and blue channel separately and forces full alpha;
		 * the alpha of the inputs is ignored.
		 */
		static int melange(int a,int b,float t){int ar=a>>16&255,ag=a>>8&255,ab=a&255,br=b>>16&255,bg=b>>8&255,bb=b&255;return 0xFF000000|(Math.round(ar+(br-ar)*t)<<16)|(Math.round(ag+(bg-ag)*t)<<8)|Math.round(ab+(bb-ab)*t);}
		/**
		 * Draws the gear dial: a dark disc, a lighter left half (the arc from 90° through 180° to
		 * 270°), then a ring whose stroke is 9 % of the radius. The oval is inset by half the ring
		 * width so the stroke stays inside rd. Stale data use grey tones.
		 */
		static void rapportRond(Canvas c,float cx,float cy,float rd,boolean f,float d){float anneau=rd*0.090f,m=rd-anneau/2;r.set(cx-m,cy-m,cx+m,cy+m);p.setStyle(Paint.Style.FILL);p.setColor(f?CERCLE_D:0xFF1A2026);c.drawOval(r,p);p.setColor(f?CERCLE_G:0xFF20262C);c.drawArc(r,90,180,true,p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(anneau);p.setColor(f?CERCLE:0xFF3A444C);c.drawOval(r,p);p.setStyle(Paint.Style.FILL);
			// Gear -1 shows -, and 0 shows a green N; the text is centred vertically using the
			// font ascent and descent.
			int rap=f?Donnees.rapportAffiche():-1;String lettre=(rap<0)?"-":(rap==0)?"N":String.valueOf(rap);p.setTypeface(GRAS);p.setTextAlign(Paint.Align.CENTER);p.setTextSize(rd*1.25f);p.setColor(!f?TEXTE_ETEINT:(rap==0)?VERT:CHIFFRE);Paint.FontMetrics fm=p.getFontMetrics();c.drawText(lettre,cx,cy-(fm.ascent+fm.descent)/2,p);
		}
		/**
		 * Draws the label at the left and the value right-aligned on one line, shrinking the text
		 * in proportion when both, plus 0.6 h of space, exceed wmax, then draws a pill bar
		 * underneath. A negative ratio greys the value. A positive ratio fills at least bh of
		 * width so the pill stays round, capped at full width. A ratio of 0 leaves the bar empty.
		 */
		static void jauge(Canvas c,String nom,String val,float ratio,int coul,float x,float y,float wmax,float h,float d){p.setTypeface(CONDENSE);p.setTextSize(h);float need=p.measureText(nom)+p.measureText(val)+0.6f*h;if(need>wmax)p.setTextSize(h*wmax/need);p.setTextAlign(Paint.Align.LEFT);p.setColor(TEXTE);c.drawText(nom,x,y,p);p.setTextAlign(Paint.Align.RIGHT);p.setColor(ratio>=0?coul:TEXTE_ETEINT);c.drawText(val,x+wmax,y,p);float by=y+h*0.45f,bh=h*0.62f;p.setColor(ETEINT);r.set(x,by,x+wmax,by+bh);c.drawRoundRect(r,bh/2,bh/2,p);if(ratio>0){p.setColor(coul);r.set(x,by,x+Math.max(bh,wmax*Math.min(1,ratio)),by+bh);c.drawRoundRect(r,bh/2,bh/2,p);}}
		/**
		 * With stale data it shows the Bluetooth status text from Ble.etat in orange, shrunk to
		 * fit wmax.
		 */
		static void ligneEtat(Canvas c,float cx,float y,float h,float wmax,boolean f){p.setTypeface(NORMAL);p.setTextAlign(Paint.Align.CENTER);String txt;if(f){txt=Donnees.demo?"":"";p.setColor(TEXTE);}else{txt=Ble.etat;p.setColor(ORANGE);}p.setTextSize(h);ajuster(txt,wmax);c.drawText(txt,cx,y,p);}
		/**
		 * Returns the column width so dessiner can shift the card. Bubble height is the smaller of
		 * 10 % of the area and 56 dp, and the width fits the widest active label, with "+9" as the
		 * minimum.
		 */
		static float colonneAlertes(Canvas c,RectF z,float d){int m=Alertes.affiche;boolean on=System.currentTimeMillis()/300%2==0;float ih=Math.min(z.height()*0.100f,56*d),mg=6*d,texte=ih*0.420f,icone=ih*0.700f,pad=ih*0.220f;p.setTypeface(GRAS);p.setTextSize(texte);float wl=p.measureText("+9");for(int i=0;i<Alertes.BITS.length;i++)if(((1<<i)&m)!=0)wl=Math.max(wl,p.measureText(Alertes.TEXTES[i]));
			// Bubbles stack downwards. While more than one warning remains, a bubble is drawn only
			// if another one still fits below it; otherwise a "+N" bubble with the remaining count
			// ends the column. Example: five warnings with room for three bubbles draw two, then
			// "+3". Bubbles for red-mask warnings flash.
			float bw=pad+icone+0.700f*pad+wl+pad,tot=mg*2+bw;rb.set(z.left,z.top,z.left+tot,z.bottom);p.setStyle(Paint.Style.FILL);p.setColor(PANNEAU_ALERTES);float rr=14*d;c.drawRoundRect(rb,rr,rr,p);float x=z.left+mg,y=z.top+mg,maxy=z.bottom-mg;int nb=Integer.bitCount(m);for(int i=0;i<Alertes.BITS.length;i++){int bit=1<<i;if((m&bit)==0)continue;float stop=nb>1?ih+mg:0;if(y+ih+stop>maxy&&nb>1){bulle(c,x,y,bw,ih,"+"+nb,null,false,on,pad,icone,texte,d);return tot;}boolean flash=(bit&Alertes.MASQUE_ROUGE)!=0;bulle(c,x,y,bw,ih,Alertes.TEXTES[i],Icones.on[Alertes.ICONE[i]],flash,on,pad,icone,texte,d);y+=ih+mg;nb--;}
			return tot;
		}
		/**
		 * Red bubbles get a red border, pinkish text and, during the on phase, a dark red fill;
		 * the others use orange. The icon, if present, is fitted before the text, and the text is
		 * centred vertically.
		 */
		static void bulle(Canvas c,float x,float y,float w,float h,String txt,Bitmap ic,boolean rouge,boolean on,float pad,float icone,float texte,float d){int bord=rouge?ROUGE:ORANGE;ri.set(x,y,x+w,y+h);p.setStyle(Paint.Style.FILL);p.setColor(rouge&&on?0xFF4A1010:0xFF1A1C1E);c.drawRoundRect(ri,h/2,h/2,p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2.5f*d);p.setColor(bord);c.drawRoundRect(ri,h/2,h/2,p);p.setStyle(Paint.Style.FILL);
			float tx=x+pad;if(ic!=null){r.set(tx,y+(h-icone)/2,tx+icone,y+(h+icone)/2);icone(c,ic,r);tx+=icone+0.700f*pad;}p.setTypeface(GRAS);p.setTextSize(texte);p.setColor(rouge?0xFFFF6A6A:bord);p.setTextAlign(Paint.Align.LEFT);Paint.FontMetrics fm=p.getFontMetrics();c.drawText(txt,tx,y+h/2-(fm.ascent+fm.descent)/2,p);
		}
		/**
		 * bit is an index into V_BITS and Icones, not a flag value. A -1 cell draws nothing, and a
		 * set flag picks the lit bitmap.
		 */
		static void voyant(Canvas c,int bit,RectF r,int flg){if(bit<0)return;Bitmap b=(flg&V_BITS[bit])!=0?Icones.on[bit]:Icones.off[bit];icone(c,b,r);}
		/**
		 * Scales the bitmap to fit r while keeping its aspect ratio and centres it, using rb and
		 * the filtering paint; null bitmaps are skipped.
		 */
		static void icone(Canvas c,Bitmap b,RectF r){if(b==null)return;float sc=Math.min(r.width()/b.getWidth(),r.height()/b.getHeight());float w=b.getWidth()*sc,h=b.getHeight()*sc;rb.set(r.centerX()-w/2,r.centerY()-h/2,r.centerX()+w/2,r.centerY()+h/2);c.drawBitmap(b,null,rb,pb);}
		/**
		 * Only ever shrinks: the current size is scaled by wmax/width when the text is too wide,
		 * so callers must set the size first.
		 */
		static void ajuster(String s,float wmax){float w=p.measureText(s);if(w>wmax&&w>0)p.setTextSize(p.getTextSize()*wmax/w);}
	}
	/**
	 * Latest dashboard values, written by the Bluetooth thread through recevoir or by animerDemo
	 * on the main thread, and read by the drawing code. The fields are volatile so readers see
	 * each new value, but the fields of one frame are not updated together.
	 */
	public static class Donnees {
		/**
		 * Bit values of the F field of a frame; the warning-light and alert tables use them too.
		 */
		static final int CLIGN_G=0x0001, CLIGN_D=0x0002, ROUTE=0x0004, NEUTRE=0x0008, HUILE=0x0010, CHARGE=0x0020, ABS=0x0040, RESERVE=0x0080, TEMP=0x0100, MOTEUR=0x0200, BEQUILLE=0x0400, CROISEMENT=0x0800, PNEUS=0x1000, VERGLAS=0x2000, RELAIS=0x4000;
		/**
		 * Initial values are sentinels for no data: gear -1, fuel -1, temperature -99, voltage -1;
		 * speed and rpm start at 0. tension is in tenths of a volt.
		 */
		static volatile int vitesse,regime,rapport=-1,essence=-1,temp=-99,tension=-1,flags;static volatile long derniereTrame;static volatile boolean demo;
		/**
		 * Holds the partial line between notifications; it is touched only inside the synchronized
		 * recevoir.
		 */
		static final StringBuilder tampon=new StringBuilder();
		/**
		 * Data count as fresh for 2000 ms after the last parsed frame, and always count as fresh
		 * in demo mode.
		 */
		static boolean frais(){return demo||System.currentTimeMillis()-derniereTrame<2000;}
		/**
		 * Notifications may split or join lines, so bytes are gathered into tampon and each CR or
		 * LF ends a frame. An empty buffer is skipped, so a CRLF yields one frame, not two. Bytes
		 * are read as Latin-1 characters, and the buffer is emptied once it grows past 200
		 * characters.
		 */
		static synchronized void recevoir(byte[] d){if(d==null)return;for(byte b:d){char c=(char)(b&0xFF);if(c=='\n'||c=='\r'){if(tampon.length()>0){analyser(tampon.toString());tampon.setLength(0);}}else{tampon.append(c);if(tampon.length()>200)tampon.setLength(0);}}}
		// A frame is a list of KEY=value pairs separated by ';'
		static void analyser(String trame){if(demo)return;boolean ok=false;for(String part:trame.split(";")){int eg=part.indexOf('=');if(eg<1)continue;String cle=part.substring(0,eg).trim().toUpperCase();String val=part.substring(eg+1).trim();try{switch(cle){case "V":vitesse=Integer.parseInt(val);break;case "G":rapport=Integer.parseInt(val);break;case "R":regime=Integer.parseInt(val);break;case "F":if(val.startsWith("0x")||val.startsWith("0X"))val=val.substring(2);flags=Integer.parseInt(val,16);if((flags&RELAIS)!=0)Relais.retourVu=true;break;case "E":essence=Integer.parseInt(val);break;case "T":temp=Integer.parseInt(val);break;case "U":tension=Integer.parseInt(val);break;default:continue;}ok=true;}catch(NumberFormatException ignore){}}if(ok)derniereTrame=System.currentTimeMillis();}
		/**
		 * The neutral flag or gear 0 gives 0, gears 1 to 9 pass through, and anything else gives
		 * -1, which is shown as -.
		 */
		static int rapportAffiche(){if((flags&NEUTRE)!=0||rapport==0)return 0;if(rapport>0&&rapport<10)return rapport;return -1;}
		/**
		 * Fakes a 60 s scenario from the clock. In each 15 s cycle, gears 1 to 5 last 2.5 s each
		 * while rpm ramps from 3000 towards 11500; then gear 5 holds 5200 rpm while an indicator
		 * blinks every 400 ms, on the left before 30 s and on the right after. Speed is rpm times
		 * the gear's km/h per 1000 rpm, so gear 3 at 6000 rpm gives 84. Fuel falls 1.6 % per
		 * second from 100 to a floor of 5, setting reserve under 15. derniereTrame is refreshed so
		 * the data stay fresh.
		 */
		static void animerDemo(){long t=System.currentTimeMillis();double s=(t%60000)/1000.0,cycle=s%15.0;int[] kmhParMilleTr={0,7,11,14,17,19};int cl=CLIGN_G;if(cycle<12.5){rapport=(int)(cycle/2.5)+1;regime=(int)(cycle%2.5/2.5*8500.0+3000.0);cl=0;}else{rapport=5;regime=5200;if(t/400%2==0){if(s>=30.0)cl=CLIGN_D;}else cl=0;}vitesse=regime*kmhParMilleTr[rapport]/1000;int b=(s>=30.0&&s<45.0)?cl|ROUTE:cl|CROISEMENT;if(s<3.0)b|=HUILE|CHARGE|ABS|MOTEUR;if(s>=3.0&&s<6.0)b|=BEQUILLE;if(s>=45.0&&s<52.0)b|=PNEUS;if(s>=52.0)b|=VERGLAS;essence=Math.max(5,100-(int)(1.6*s));if(essence<15)b|=RESERVE;temp=(int)Math.round(Math.sin(s/6.0)*8.0)+85;tension=138;flags=b;derniereTrame=t;}
	}
	/**
	 * Keeps one GATT link to the box on the FFE0 service and its FFE1 characteristic, retrying
	 * through the main-thread handler while actif is set. gatt, carac and scanCb are the shared
	 * state: a non-null scanCb means a scan is running, and connecter refuses to start while
	 * either scanCb or gatt is set. etat is the status text shown on the car.
	 */
	public static class Ble {
		static final UUID SERVICE=UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
		static final UUID CARAC=UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
		static final UUID CCCD=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		/**
		 * Advertised name prefixes accepted when no device is remembered; matching is
		 * case-insensitive.
		 */
		static final String[] NOMS={"AEON", "BUELL", "HARLEY", "KAIROS"};
		static volatile BluetoothGatt gatt;static volatile BluetoothGattCharacteristic carac;static volatile ScanCallback scanCb;static volatile String etat="Bluetooth arrêté";
		static volatile boolean actif=false;static Context ctx;static BluetoothLeScanner scanner;
		/**
		 * All retries and the scan timeout run on the main looper.
		 */
		static final Handler h=new Handler(Looper.getMainLooper());
		static final Runnable tentative=new Runnable(){public void run(){connecter();}};
		/**
		 * Fires 15 s after a scan starts; if that scan is still running, it is stopped and a new
		 * attempt follows 3 s later.
		 */
		static final Runnable finScan=new Runnable(){public void run(){if(scanCb!=null){stopScan();etat="Boîtier introuvable, nouvel essai…";replanifier(3000);}}};
		/**
		 * Does nothing while already active; it keeps the application context rather than the
		 * caller's.
		 */
		static void demarrer(Context c){if(actif)return;ctx=c.getApplicationContext();actif=true;connecter();}
		/**
		 * Clears actif first, so callbacks arriving during teardown do not reschedule. It nulls
		 * gatt before closing, so the gatt==g check in Rappel fails for the old link.
		 */
		static void arreter(){actif=false;h.removeCallbacks(tentative);stopScan();BluetoothGatt g=gatt;gatt=null;carac=null;if(g!=null){try{g.disconnect();}catch(Exception ig){}try{g.close();}catch(Exception ig){}}etat="Bluetooth arrêté";}
		/**
		 * At most one attempt is pending at a time, and nothing is posted once the service has
		 * been stopped.
		 */
		static void replanifier(long ms){h.removeCallbacks(tentative);if(actif)h.postDelayed(tentative,ms);}
		/**
		 * API 31 and later need both Bluetooth runtime permissions; earlier versions need fine
		 * location to scan.
		 */
		static boolean autorise(){if(Build.VERSION.SDK_INT>=31)return ctx.checkSelfPermission("android.permission.BLUETOOTH_SCAN")==PackageManager.PERMISSION_GRANTED&&ctx.checkSelfPermission("android.permission.BLUETOOTH_CONNECT")==PackageManager.PERMISSION_GRANTED;return ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")==PackageManager.PERMISSION_GRANTED;}
		/**
		 * Null names never match.
		 */
		static boolean nomValide(String n){if(n==null)return false;n=n.trim().toUpperCase();for(String p:NOMS)if(n.startsWith(p))return true;return false;}
		// Scans for the remembered address, or for the first device whose name matches NOMS
		static void connecter(){if(!actif||gatt!=null||scanCb!=null)return;if(!autorise()){etat="Bluetooth non autorisé : ouvrez AEON Auto sur le téléphone";replanifier(5000);return;}BluetoothManager bm=(BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE);BluetoothAdapter ad=bm==null?null:bm.getAdapter();if(ad==null||!ad.isEnabled()){etat="Bluetooth désactivé";replanifier(5000);return;}scanner=ad.getBluetoothLeScanner();if(scanner==null){etat="Scanner BLE indisponible";replanifier(5000);return;}final String macPref=ctx.getSharedPreferences("aeon_auto",Context.MODE_PRIVATE).getString("mac",null);scanCb=new ScanCallback(){public void onScanResult(int cb,ScanResult r){if(scanCb!=this)return;BluetoothDevice d=r.getDevice();String nom=r.getScanRecord()!=null?r.getScanRecord().getDeviceName():null;boolean ok=macPref!=null?macPref.equalsIgnoreCase(d.getAddress()):nomValide(nom);if(ok){stopScan();ouvrir(d,nom);}}public void onScanFailed(int code){stopScan();etat="Échec du scan BLE ("+code+")";replanifier(5000);}};ScanSettings s=new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();try{scanner.startScan(null,s,scanCb);etat=macPref!=null?"Recherche du boîtier mémorisé…":"Recherche d'un boîtier AEON…";h.postDelayed(finScan,15000);}catch(SecurityException e){scanCb=null;etat="Autorisation Bluetooth refusée";replanifier(5000);}}
		/**
		 * Connects directly over LE without auto-connect. The device name, or a default, is handed
		 * to Rappel for the status text.
		 */
		static void ouvrir(BluetoothDevice d,String nom){String lib=(nom!=null&&nom.trim().length()>0)?nom.trim():"AEON";etat="Connexion à "+lib+"";try{gatt=d.connectGatt(ctx,false,new Rappel(lib),BluetoothDevice.TRANSPORT_LE);}catch(SecurityException e){gatt=null;etat="Autorisation Bluetooth refusée";replanifier(5000);}}
		/**
		 * Returns false when no link exists, when the characteristic is not yet found, or on any
		 * exception. It uses acknowledged writes when the characteristic allows them and
		 * write-without-response otherwise; true only means the write was started.
		 */
		static boolean envoyer(byte[] data){BluetoothGatt g=gatt;BluetoothGattCharacteristic c=carac;if(g==null||c==null||data==null)return false;try{int p=c.getProperties();c.setWriteType((p&BluetoothGattCharacteristic.PROPERTY_WRITE)!=0?BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);c.setValue(data);return g.writeCharacteristic(c);}catch(Exception e){return false;}}
		/**
		 * Clears scanCb before stopping, so late results are ignored and connecter can start
		 * again; it also cancels the pending timeout.
		 */
		static void stopScan(){h.removeCallbacks(finScan);ScanCallback cb=scanCb;scanCb=null;if(cb!=null&&scanner!=null){try{scanner.stopScan(cb);}catch(Exception ig){}}}
		/**
		 * GATT callbacks arrive off the main thread, so the shared state they change is volatile
		 * and parsing goes through the synchronized recevoir.
		 */
		static class Rappel extends BluetoothGattCallback{final String nom;Rappel(String n){nom=n;}
			/**
			 * A disconnect always closes the handle. gatt is cleared only if it is still the
			 * current link, and a retry follows after 2 s while the service is active. st is the
			 * status code shown in etat.
			 */
			public void onConnectionStateChange(BluetoothGatt g,int st,int ns){if(ns==BluetoothProfile.STATE_CONNECTED){etat="Connecté à "+nom+", lecture des services…";try{g.discoverServices();}catch(SecurityException ig){}}else if(ns==BluetoothProfile.STATE_DISCONNECTED){try{g.close();}catch(Exception ig){}if(gatt==g){gatt=null;carac=null;}if(actif){etat="Déconnecté de "+nom+" ("+st+"), nouvel essai…";replanifier(2000);}}}
			/**
			 * Without FFE0/FFE1 it disconnects, and onConnectionStateChange then schedules a
			 * retry. Otherwise it enables notifications both locally and by writing the CCCD
			 * descriptor, publishes carac so envoyer can write, and stores the device address
			 * under "mac", so later scans look only for this box.
			 */
			public void onServicesDiscovered(BluetoothGatt g,int st){BluetoothGattService s=g.getService(SERVICE);BluetoothGattCharacteristic c=s==null?null:s.getCharacteristic(CARAC);if(c==null){etat=nom+" : service FFE0 / FFE1 introuvable";try{g.disconnect();}catch(SecurityException ig){}return;}try{g.setCharacteristicNotification(c,true);BluetoothGattDescriptor d=c.getDescriptor(CCCD);if(d!=null){d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);g.writeDescriptor(d);}}catch(SecurityException ig){}carac=c;ctx.getSharedPreferences("aeon_auto",Context.MODE_PRIVATE).edit().putString("mac",g.getDevice().getAddress()).putString("",nom).apply();etat="Connecté à "+nom+", en attente de données";}
			/**
			 * Each notification payload is fed into the line parser.
			 */
			public void onCharacteristicChanged(BluetoothGatt g,BluetoothGattCharacteristic c){Donnees.recevoir(c.getValue());}}
	}
	/**
	 * Drives the relay on the box with ASCII line commands and tracks what the menu should show.
	 * etatLocal is the state assumed after the last accepted command. Once a frame has carried the
	 * RELAIS flag, actif trusts the box's flags instead, outside demo mode.
	 */
	public static class Relais {
		/**
		 * finTempo is the time in ms when the current timed activation ends; tempoEnCours compares
		 * against it.
		 */
		static volatile boolean etatLocal;static volatile long finTempo;
		static volatile boolean retourVu;static volatile int dureeActuelle=1;
		/**
		 * Commands end with a newline, the same framing that recevoir uses for incoming frames.
		 */
		static byte[] cmdOn(){return ascii("RELAIS=1\n");}
		static byte[] cmdOff(){return ascii("RELAIS=0\n");}
		static byte[] cmdTempo(int s){return ascii("TEMPO="+s+"\n");}
		static boolean actif(){return (retourVu&&!Donnees.demo)?(Donnees.flags&Donnees.RELAIS)!=0:etatLocal;}
		/**
		 * Reads the duration in seconds chosen on the phone, default 1, and caches it in
		 * dureeActuelle.
		 */
		static int duree(Context c){dureeActuelle=c.getSharedPreferences("aeon_auto",Context.MODE_PRIVATE).getInt("tempo",1);return dureeActuelle;}
		static boolean tempoEnCours(){return System.currentTimeMillis()<finTempo;}
		/**
		 * Inverts the current state taken from actif. In demo mode only the local state flips;
		 * otherwise the command is sent, and etatLocal flips only if the write was accepted. The
		 * toast shows the new state: a holds the old one, so a true a shows OFF.
		 */
		static void basculer(CarContext c){boolean a=actif();if(Donnees.demo){etatLocal=!a;CarToastCompat.montrer(c,"Démo : relais "+(a?"OFF":"ON"));return;}if(Ble.envoyer(!a?cmdOn():cmdOff())){etatLocal=!a;CarToastCompat.montrer(c,"Relais "+(a?"OFF":"ON"));return;}CarToastCompat.montrer(c,"Boîtier non connecté");}
		/**
		 * Re-reads the duration on each press, so a change made on the phone applies. The deadline
		 * is set only in demo mode or when the command was accepted: 5 s pressed at time t gives
		 * finTempo = t + 5000.
		 */
		static void tempo(CarContext c){int duree=duree(c);if(Donnees.demo){finTempo=System.currentTimeMillis()+duree*1000L;CarToastCompat.montrer(c,"Démo : relais "+duree+"");return;}if(Ble.envoyer(cmdTempo(duree))){finTempo=System.currentTimeMillis()+duree*1000L;CarToastCompat.montrer(c,"Relais activé "+duree+"");return;}CarToastCompat.montrer(c,"Boîtier non connecté");}
		/**
		 * Casts each char to one byte, so it only suits 7-bit text such as these commands; no
		 * charset is involved.
		 */
		static byte[] ascii(String s){byte[] b=new byte[s.length()];for(int i=0;i<b.length;i++)b[i]=(byte)s.charAt(i);return b;}
	}
	/**
	 * Car screen whose template is an empty navigation map with a menu button; the dashboard
	 * itself is drawn on the surface the host provides. A 40 ms loop on the main handler animates
	 * demo data, redraws the view and updates warnings, from surface availability until the
	 * surface is destroyed.
	 */
	public static class CompteurScreen extends Screen implements SurfaceCallback {
		static final boolean PLEIN_ECRAN=true;
		private Presentation presentation;private VirtualDisplay ecranVirtuel;private int largeur,hauteur;private float densite=1f;private FrameLayout racine;private CompteurView compteur;private Rect zoneVisible;
		/**
		 * Reposts itself every 40 ms, about 25 frames a second. Alertes.maj runs after invalidate,
		 * so a new mask appears on the following frame.
		 */
		private final Handler handler=new Handler(Looper.getMainLooper());private final Runnable boucle=new Runnable(){public void run(){if(Donnees.demo)Donnees.animerDemo();if(compteur!=null)compteur.invalidate();Alertes.maj();handler.postDelayed(this,40);}};
		/**
		 * Registering as the surface callback is what makes the host deliver onSurfaceAvailable to
		 * this screen.
		 */
		public CompteurScreen(CarContext c){super(c);Icones.charger(c);Relais.duree(c);c.getCarService(AppManager.class).setSurfaceCallback(this);}
		static Bitmap icone_menu;
		/**
		 * Builds a 96-pixel white three-bar icon once, in code, and reuses it for every template.
		 */
		static Bitmap iconeMenu(){if(icone_menu==null){int t=96;icone_menu=Bitmap.createBitmap(t,t,Bitmap.Config.ARGB_8888);Canvas cv=new Canvas(icone_menu);Paint pt=new Paint(Paint.ANTI_ALIAS_FLAG);pt.setColor(0xFFFFFFFF);for(int i=0;i<3;i++){float y=24+i*21;cv.drawRoundRect(new RectF(18,y,78,y+9),5,5,pt);}}return icone_menu;}
		/**
		 * The menu action pushes MenuScreen, whose rows pop back here.
		 */
		@Override public Template onGetTemplate(){Action menu=new Action.Builder().setIcon(new CarIcon.Builder(IconCompat.createWithBitmap(iconeMenu())).build()).setOnClickListener(new androidx.car.app.model.OnClickListener(){public void onClick(){getScreenManager().push(new MenuScreen(getCarContext()));}}).build();androidx.car.app.model.ActionStrip strip=new androidx.car.app.model.ActionStrip.Builder().addAction(menu).build();return new NavigationTemplate.Builder().setActionStrip(strip).build();}
		// The dashboard view is rendered on a virtual display backed by the car surface
		@Override public void onSurfaceAvailable(SurfaceContainer sc){liberer();Surface s=sc.getSurface();if(s==null)return;largeur=sc.getWidth();hauteur=sc.getHeight();densite=sc.getDpi()/(float)DisplayMetrics.DENSITY_DEFAULT;CarContext ctx=getCarContext();try{DisplayManager dm=(DisplayManager)ctx.getSystemService(Context.DISPLAY_SERVICE);ecranVirtuel=dm.createVirtualDisplay("AEON Auto",largeur,hauteur,sc.getDpi(),s,DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);presentation=new Presentation(ctx,ecranVirtuel.getDisplay());construireVues(presentation.getContext());presentation.setContentView(racine);presentation.show();}catch(Throwable t){Log.e("AEON","Écran virtuel impossible : "+t);liberer();return;}Ble.demarrer(ctx);handler.removeCallbacks(boucle);handler.post(boucle);}
		/**
		 * Gestures on the map surface are ignored; the only interaction is the menu action.
		 */
		@Override public void onScroll(float dx,float dy){}
		@Override public void onFling(float vx,float vy){}
		@Override public void onScale(float f,float x,float y){}
		@Override public void onClick(float x,float y){}
		/**
		 * Keeps a copy of the visible area and reapplies the 4 dp padding.
		 */
		@Override public void onVisibleAreaChanged(Rect v){zoneVisible=new Rect(v);appliquerMarges();}
		@Override public void onStableAreaChanged(Rect s){}
		/**
		 * Stops the loop and the Bluetooth service started in onSurfaceAvailable, then releases
		 * the display.
		 */
		@Override public void onSurfaceDestroyed(SurfaceContainer sc){handler.removeCallbacks(boucle);Ble.arreter();liberer();}
		/**
		 * Works with nothing allocated: each resource is released once and nulled.
		 * onSurfaceAvailable calls it first, so a new surface does not stack on an old display.
		 */
		private void liberer(){if(presentation!=null){try{presentation.dismiss();}catch(Exception ig){}presentation=null;}if(ecranVirtuel!=null){try{ecranVirtuel.release();}catch(Exception ig){}ecranVirtuel=null;}racine=null;compteur=null;}
		/**
		 * The views are built with the Presentation's context, so they belong to the virtual
		 * display.
		 */
		private void construireVues(Context cx){Icones.charger(cx);racine=new FrameLayout(cx);racine.setBackgroundColor(0xFF000000);compteur=new CompteurView(cx,densite);racine.addView(compteur,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));appliquerMarges();}
		/**
		 * Padding is 4 dp, where densite is the surface dpi divided by 160.
		 */
		private void appliquerMarges(){if(racine==null)return;int m=(int)(densite*4);racine.setPadding(m,m,m,m);}
	}
	/**
	 * Redraws the whole dashboard on each invalidate using its full bounds; densite is the dp
	 * scale of the car surface.
	 */
	public static class CompteurView extends View {
		final float densite;final Rect z=new Rect();
		public CompteurView(Context cx,float d){super(cx);densite=d;}
		@Override protected void onDraw(Canvas c){z.set(0,0,getWidth(),getHeight());Affichage.dessiner(c,z,densite);}
	}
/**
 * The list is built afresh each time the template is requested, and every row performs its action
 * and then pops back to the dashboard.
 */
public static class MenuScreen extends Screen {
	public MenuScreen(CarContext c){super(c);}
	@Override public Template onGetTemplate(){final CarContext ctx=getCarContext();ItemList.Builder menu=new ItemList.Builder();
		// Read once when the list is built, so the row label reflects the state at that moment.
		final boolean allume=Relais.actif();
		menu.addItem(ligne(allume?"Couper le relais":"Allumer le relais","Relais actuellement "+(allume?"ON":"OFF"),new androidx.car.app.model.OnClickListener(){public void onClick(){Relais.basculer(ctx);getScreenManager().pop();}}));
		menu.addItem(ligne("Relais temporisé "+Relais.duree(ctx)+"","Durée réglable sur le téléphone",new androidx.car.app.model.OnClickListener(){public void onClick(){Relais.tempo(ctx);getScreenManager().pop();}}));
		menu.addItem(ligne(Donnees.demo?"Revenir aux données réelles":"Mode démo",null,new androidx.car.app.model.OnClickListener(){public void onClick(){Donnees.demo=!Donnees.demo;getScreenManager().pop();}}));
		// arreter clears actif, which demarrer requires, so this pair restarts the connection
		// attempt.
		menu.addItem(ligne("Reconnecter le boîtier",Ble.etat,new androidx.car.app.model.OnClickListener(){public void onClick(){Ble.arreter();Ble.demarrer(ctx);getScreenManager().pop();}}));
		return new ListTemplate.Builder().setSingleList(menu.build()).setTitle("AEON Auto").setHeaderAction(Action.BACK).build();
	}
	/**
	 * Adds the second text line only when it is non-empty, so the demo row has just a title.
	 */
	static Row ligne(String t,String sub,androidx.car.app.model.OnClickListener cl){Row.Builder b=new Row.Builder().setTitle(t).setOnClickListener(cl);if(sub!=null&&sub.length()>0)b.addText(sub);return b.build();}
}
	public static class AeonSession extends Session {
		/**
		 * Each session opens on the dashboard screen.
		 */
		@Override public Screen onCreateScreen(Intent i){return new CompteurScreen(getCarContext());}
	}
	public static class AeonCarService extends CarAppService {
		@Override public Session onCreateSession(){return new AeonSession();}
		/**
		 * Debuggable builds accept any host. Other builds accept only the listed package, and only
		 * when it is signed with one of the listed certificate digests.
		 */
		@Override public HostValidator createHostValidator(){if((getApplicationInfo().flags&android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)!=0)return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
			return new HostValidator.Builder(getApplicationContext()).addAllowedHost("com.google.android.projection.gearhead","fdb00c43dbde8b51cb312aa81d3b5fa17713adb94b28f598d77f8eb89daceedf").addAllowedHost("com.google.android.projection.gearhead","70811a3eacfd2e83e18da9bfede52df16ce91f2e69a44d21f18ab66991130771").addAllowedHost("com.google.android.projection.gearhead","1975b2f17177bc89a5dff31f9e64a6cae281a53dc1d1d59b1d147fe1c82afa00").build();}
	}
	public static class CarToastCompat {
		/**
		 * Any exception from showing the toast is ignored, so the callers' state changes stand.
		 */
		static void montrer(CarContext ctx,String msg){try{CarToast.makeText(ctx,msg,CarToast.LENGTH_SHORT).show();}catch(Exception ignore){}}
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mostCurrent = this;
        // The first creation in the process builds processBA and records the display scale; later
        // ones finish the older instance kept in previousOne.
        if (processBA == null) {
            processBA = new BA(this.getApplicationContext(), null, null, "com.seltedor.aeon_auto", "com.seltedor.aeon_auto.main");
            processBA.loadHtSubs(this.getClass());
            float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
            BALayout.setDeviceScale(deviceScale);
            
        }
        else if (previousOne != null) {
			Activity p = previousOne.get();
			if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (main).");
				p.finish();
			}
		}
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
		
		processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		// Reset so that WaitForLayout runs the creation steps once the new layout has a size.
		afterFirstLayout = false;
        WaitForLayout wl = new WaitForLayout();
        // WaitForLayout is posted only when startFromActivity returns true.
        if (anywheresoftware.b4a.objects.ServiceHelper.StarterHelper.startFromActivity(this, processBA, wl, true))
		    BA.handler.postDelayed(wl, 5);
	}
	/**
	 * Polls every 5 ms until the layout has a non-zero width, then freezes its size into the
	 * layout params and continues with afterFirstLayout. It stops early if a previous run already
	 * did this or if no activity is current.
	 */
	static class WaitForLayout implements Runnable {
		public void run() {
			if (afterFirstLayout || mostCurrent == null)
				return;
			if (mostCurrent.layout.getWidth() == 0) {
				BA.handler.postDelayed(this, 5);
				return;
			}
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}
	/**
	 * Ignored for an instance that is no longer current. It runs process globals once per process
	 * and activity globals every time, then activity_create with isFirst, and then activity_resume
	 * if this instance is still current.
	 */
	private void afterFirstLayout() {
        if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "com.seltedor.aeon_auto", "com.seltedor.aeon_auto.main");
        processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
        anywheresoftware.b4a.objects.ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "com.seltedor.aeon_auto.main", processBA, activityBA, _activity, anywheresoftware.b4a.keywords.Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
		}
        initializeProcessGlobals();		
        initializeGlobals();
        
        BA.LogInfo("** Activity (main) Create " + (isFirst ? "(first time)" : "") + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// Resume is skipped when this instance is no longer current after create.
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // invalidateOptionsMenu is looked up by reflection, and errors are only printed.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
			try {
				android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
    }
	@Override
	 public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	 }
	@Override
	 public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
        try {
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                    getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A hook that returns true replaces the default menu; with no items collected, no menu is
        // shown.
        if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
            return true;
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
			android.view.MenuItem mi = menu.add(bmi.title);
			if (bmi.drawable != null)
				mi.setIcon(bmi.drawable);
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				try {
                    if (bmi.addToBar) {
				        android.view.MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, 1);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Each item's click raises its event name in lower case with _click appended.
			mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
		}
        
		return true;
	}   
 @Override
 public boolean onOptionsItemSelected(android.view.MenuItem item) {
    // The action-bar home button raises activity_actionbarhomeclick; other items fall through to
    // the default.
    if (item.getItemId() == android.R.id.home) {
        processBA.raiseEvent(null, "activity_actionbarhomeclick");
        return true;
    }
    else
        return super.onOptionsItemSelected(item); 
}
@Override
 public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    super.onPrepareOptionsMenu(menu);
    processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
    return true;
    
 }
 protected void onStart() {
    super.onStart();
    processBA.runHook("onstart", this, null);
}
 protected void onStop() {
    super.onStop();
    processBA.runHook("onstop", this, null);
}
    public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // The event is raised only when the matching sub exists.
       if (processBA.subExists("activity_windowfocuschanged"))
            processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
    }
	private class B4AMenuItemsClickListener implements android.view.MenuItem.OnMenuItemClickListener {
		private final String eventName;
		public B4AMenuItemsClickListener(String eventName) {
			this.eventName = eventName;
		}
		public boolean onMenuItemClick(android.view.MenuItem item) {
			processBA.raiseEventFromUI(item.getTitle(), eventName + "_click");
			return true;
		}
	}
    public static Class<?> getObject() {
		return main.class;
	}
	/**
	 * runDirectly treats a null or true result from activity_keypress as handled. A false result
	 * for Back finishes the activity, and any other key falls to default handling.
	 */
	private class HandleKeyDelayed implements Runnable {
		int kc;
		public void run() {
			runDirectly(kc);
		}
		public boolean runDirectly(int keyCode) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			if (res == null || res == true) {
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
            return false;
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
			return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			// Back on API 18 and later is consumed at once, and its event is handled in a later
			// handler pass.
			if (keyCode == KeyEvent.KEYCODE_BACK && android.os.Build.VERSION.SDK_INT >= 18) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				boolean res = new HandleKeyDelayed().runDirectly(keyCode);
				if (res)
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
			return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			// A null or true result from activity_keyup consumes the key.
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent.
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
	}
    @Override 
	public void onPause() {
		super.onPause();
        // Only the current instance with a created activity wrapper reacts. With dontPause set,
        // the pause event is still raised, but the activity stays marked as running and current.
        if (_activity == null || this != mostCurrent)
            return;
		Msgbox.dismiss(true);
        if (!dontPause) {
            BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        }
        else {
            BA.LogInfo("** Activity (main) Pause event (activity is not paused). **");
        }
        if (mostCurrent != null)
			processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        if (!dontPause) {
            processBA.setActivityPaused(true);
            mostCurrent = null;
        }

        // A non-finishing instance is remembered so the next onCreate can finish it.
        if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        processBA.runHook("onpause", this, null);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		previousOne = null;
        processBA.runHook("ondestroy", this, null);
	}
    @Override 
	public void onResume() {
		super.onResume();
        mostCurrent = this;
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        // Resume is posted rather than raised directly, and only after creation has finished; the
        // first resume comes from afterFirstLayout.
        if (activityBA != null) { //will be null during activity create (which waits for AfterFirstLayout)
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
    /**
     * Holds the activity weakly, and drops the resume if another instance became current or none
     * is current.
     */
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		public void run() {
			if (mostCurrent == null || mostCurrent != activity.get())
				return;
			processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (main) Resume **");
		    if (mostCurrent != null)
		    	processBA.raiseEvent(mostCurrent._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    android.content.Intent data) {
        processBA.onActivityResult(requestCode, resultCode, data);
        processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
    }
    private static void initializeGlobals() {
        processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
    }

    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        for (int i = 0;i < permissions.length;i++) {
            Object[] o;
            // A grant result of 0 is PERMISSION_GRANTED; one activity_permissionresult event is
            // raised per permission, with its name and outcome.
            if (grantResults[i] == 0)
                o = new Object[] {permissions[i], true};
            else
                o = new Object[] {permissions[i], false};
            processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);
        }
        
    }
/**
 * True from create or resume until pause.
 */
public static boolean isAnyActivityVisible() {
    return mostCurrent != null;
}

public static String  _activity_create(boolean _firsttime) throws Exception{
// Builds the phone screen in percent of width and height: a white status label near the top, then
// three 55 dip buttons whose tops sit 205, 140 and 75 dip above the bottom. Missing permissions
// are requested right away.
mostCurrent._activity.setColor(anywheresoftware.b4a.keywords.Common.Colors.Black);
mostCurrent._lblstatus.Initialize(mostCurrent.activityBA,"");
mostCurrent._lblstatus.setTextColor(anywheresoftware.b4a.keywords.Common.Colors.White);
mostCurrent._lblstatus.setTextSize((float) (15));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._lblstatus.getObject()),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (5),mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (3),mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (90),mostCurrent.activityBA),(int) (anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA)-anywheresoftware.b4a.keywords.Common.DipToCurrent(220)));
mostCurrent._btntempo.Initialize(mostCurrent.activityBA,"btnTempo");
mostCurrent._activity.AddView((android.view.View)(mostCurrent._btntempo.getObject()),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (10),mostCurrent.activityBA),(int) (anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA)-anywheresoftware.b4a.keywords.Common.DipToCurrent(205)),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (80),mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.DipToCurrent(55));
mostCurrent._btnautoriser.Initialize(mostCurrent.activityBA,"btnAutoriser");
mostCurrent._btnautoriser.setText(BA.ObjectToCharSequence("Autoriser Bluetooth"));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._btnautoriser.getObject()),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (10),mostCurrent.activityBA),(int) (anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA)-anywheresoftware.b4a.keywords.Common.DipToCurrent(140)),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (80),mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.DipToCurrent(55));
mostCurrent._btnoublier.Initialize(mostCurrent.activityBA,"btnOublier");
mostCurrent._btnoublier.setText(BA.ObjectToCharSequence("Oublier le boîtier mémorisé"));
mostCurrent._activity.AddView((android.view.View)(mostCurrent._btnoublier.getObject()),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (10),mostCurrent.activityBA),(int) (anywheresoftware.b4a.keywords.Common.PerYToCurrent((float) (100),mostCurrent.activityBA)-anywheresoftware.b4a.keywords.Common.DipToCurrent(75)),anywheresoftware.b4a.keywords.Common.PerXToCurrent((float) (80),mostCurrent.activityBA),anywheresoftware.b4a.keywords.Common.DipToCurrent(55));
if (_hasallpermissions()==anywheresoftware.b4a.keywords.Common.False) { 
_requestpermissions();};
return "";
}
public static void  _activity_permissionresult(String _permission,boolean _result) throws Exception{
}
public static String  _activity_pause(boolean _userclosed) throws Exception{
return "";
}
public static String  _activity_resume() throws Exception{
// Every resume refreshes the status, so changes made in system settings show up on return.
_refreshstatus();
return "";
}
public static void  _complete(boolean _ok) throws Exception{
}
public static void  _btnautoriser_click() throws Exception{
// The resumable sub runs until its first wait and continues when the result arrives.
ResumableSub_btnAutoriser_Click rsub = new ResumableSub_btnAutoriser_Click(null);
rsub.resume(processBA, null);
}
// Waits for the permission requests, then opens the app settings if some were refused
public static class ResumableSub_btnAutoriser_Click extends BA.ResumableSub {
public ResumableSub_btnAutoriser_Click(com.seltedor.aeon_auto.main parent) {
this.parent = parent;
}
com.seltedor.aeon_auto.main parent;
boolean _ok = false;
anywheresoftware.b4a.objects.IntentWrapper _i = null;

@Override
public void resume(anywheresoftware.b4a.BA ba, Object[] result) throws Exception{

    while (true) {
        // State 0 waits for the result of _requestpermissions under the complete event, state 5
        // receives it, state 1 branches on it, state 3 opens the settings page, and -1 ends.
        switch (state) {
            case -1:
return;
case 0:
this.state = 1;
anywheresoftware.b4a.keywords.Common.WaitFor("complete", processBA, this, _requestpermissions());
this.state = 5;
return;
case 5:
this.state = 1;
_ok = (Boolean) result[0];
break;
case 1:
this.state = 4;
if (anywheresoftware.b4a.keywords.Common.Not(_ok)) { 
this.state = 3;
}
break;
case 3:
this.state = 4;
_i = new anywheresoftware.b4a.objects.IntentWrapper();
// Opens this app's details page in system settings, where refused permissions can be granted
// manually.
_i.Initialize("android.settings.APPLICATION_DETAILS_SETTINGS","package:"+anywheresoftware.b4a.keywords.Common.Application.getPackageName());
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,(Object)(_i.getObject()));
break;
case 4:
this.state = -1;
break;
            }
        }
    }
}
public static String  _btnoublier_click() throws Exception{
anywheresoftware.b4j.object.JavaObject _bo = null;
// Calls the activity's public oublierBoitier by name through JavaObject on the current context,
// then refreshes the status so the forget button hides.
_bo = new anywheresoftware.b4j.object.JavaObject();
_bo.InitializeContext(processBA);
_bo.RunMethod("oublierBoitier",(Object[])(anywheresoftware.b4a.keywords.Common.Null));
anywheresoftware.b4a.keywords.Common.ToastMessageShow(BA.ObjectToCharSequence("Boîtier oublié : le prochain boîtier AEON trouvé sera mémorisé"),anywheresoftware.b4a.keywords.Common.True);
_refreshstatus();
return "";
}
// Moves the timed relay duration to the next choice, back to the first after the last
public static String  _btntempo_click() throws Exception{
anywheresoftware.b4j.object.JavaObject _bo = null;
int _duree = 0;
int _suivant = 0;
int _i = 0;
_bo = new anywheresoftware.b4j.object.JavaObject();
_bo.InitializeContext(processBA);
_duree = (int)(BA.ObjectToNumber(_bo.RunMethod("dureeTempo",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
// The first choice is the default, and the loop overwrites it with the entry after a match.
// Example: 5 gives 10. 30 is the last entry, so the default 1 stays. A stored value not in the
// list, such as 4, also gives 1.
_suivant = _tempochoices[(int) (0)];
{
final int step4 = 1;
final int limit4 = (int) (_tempochoices.length-1);
for (_i = (int) (0) ; (step4 > 0 && _i <= limit4) || (step4 < 0 && _i >= limit4); _i = ((int)(0 + _i + step4)) ) {
if (_tempochoices[_i]==_duree && _i<_tempochoices.length-1) { 
_suivant = _tempochoices[(int) (_i+1)];
 };
 }
};
// Writes the new value where Relais.duree and the car menu read it.
_bo.RunMethod("reglerTempo",new Object[]{(Object)(_suivant)});
_refreshstatus();
return "";
}

public static Common.ResumableSubWrapper  _requestpermissions() throws Exception{
// Starts the sub and returns its wrapper, so a caller can wait for the complete result.
ResumableSub_RequestPermissions rsub = new ResumableSub_RequestPermissions(null);
rsub.resume(processBA, null);
return (Common.ResumableSubWrapper) AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
}
// Requests each missing permission in turn and returns whether all are granted
public static class ResumableSub_RequestPermissions extends BA.ResumableSub {
public ResumableSub_RequestPermissions(com.seltedor.aeon_auto.main parent) {
this.parent = parent;
}
com.seltedor.aeon_auto.main parent;
String _permission = "";
boolean _result = false;
anywheresoftware.b4a.BA.IterableList group1;
int index1;
int groupLen1;
String _perm = "";

@Override
public void resume(anywheresoftware.b4a.BA ba, Object[] result) throws Exception{

    // State 1 fetches the list and state 9 tests the index. States 3 and 4 check the current
    // permission, 6 requests it and waits for activity_permissionresult, and 11 reads the answer.
    // States 7 and 10 advance the index, and 8 refreshes the status and returns. Permissions
    // already granted are skipped without waiting.
    while (true) {
        switch (state) {
            case -1:
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this, null);
return;
case 0:
this.state = 1;
break;

case 1:
this.state = 8;
group1 = _requiredpermissions();
index1 = 0;
groupLen1 = group1.getSize();
this.state = 9;
break;

case 3:
this.state = 4;
break;

case 4:
this.state = 7;
if (_permissions.Check(_perm)==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 6;
}
break;

case 6:
this.state = 7;
_permissions.CheckAndRequest(processBA,_perm);
anywheresoftware.b4a.keywords.Common.WaitFor("activity_permissionresult", processBA, this, null);
this.state = 11;
return;
case 11:
this.state = 7;
_permission = (String) result[0];
_result = (Boolean) result[1];
break;

case 7:
this.state = 10;
break;

case 9:
this.state = 8;
if (index1 < groupLen1) {
this.state = 3;
_perm = BA.ObjectToString(group1.Get(index1));}
break;

case 10:
this.state = 9;
index1++;
break;

case 8:
this.state = -1;
_refreshstatus();
// The returned value is a fresh check of every permission, not built from the individual answers.
anywheresoftware.b4a.keywords.Common.ReturnFromResumableSub(this,(Object)(_hasallpermissions()));
return;

            }
        }
    }
}
public static String  _globals() throws Exception{
// Recreates the view wrappers for a new activity instance; _activity_create initializes them.
mostCurrent._lblstatus = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._btnautoriser = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._btnoublier = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._btntempo = new anywheresoftware.b4a.objects.ButtonWrapper();
_tempochoices = new int[]{(int) (1),(int) (2),(int) (3),(int) (5),(int) (10),(int) (30)};
return "";
}
public static anywheresoftware.b4a.objects.collections.List  _requiredpermissions() throws Exception{
// API 31 and later add the Bluetooth scan and connect permissions to fine location, a superset of
// what Ble.autorise checks on those versions. Both _hasallpermissions and the request sub use this
// list.
if (Phone.getSdkVersion()>=31) { 
return anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_CONNECT"});
 }
return anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"android.permission.ACCESS_FINE_LOCATION"});
}
/**
 * Reads the remembered box and the timed duration through the activity's public methods, then
 * rebuilds the help text. The authorise button shows only while a permission is missing, and the
 * forget button only while a box is remembered.
 */
public static String  _refreshstatus() throws Exception{
anywheresoftware.b4j.object.JavaObject _bo = null;
String _mem = "";
int _duree = 0;
boolean _ok = false;
anywheresoftware.b4a.keywords.StringBuilderWrapper _s = null;
_bo = new anywheresoftware.b4j.object.JavaObject();
_bo.InitializeContext(processBA);
_mem = BA.ObjectToString(_bo.RunMethod("boitierMemorise",(Object[])(anywheresoftware.b4a.keywords.Common.Null)));
_duree = (int)(BA.ObjectToNumber(_bo.RunMethod("dureeTempo",(Object[])(anywheresoftware.b4a.keywords.Common.Null))));
mostCurrent._btntempo.setText(BA.ObjectToCharSequence("Durée du relais temporisé : "+BA.NumberToString(_duree)+""));
_ok = _hasallpermissions();
_s = new anywheresoftware.b4a.keywords.StringBuilderWrapper();
_s.Initialize();
_s.Append("AEON Auto : compteur moto pour Android Auto").Append("\n").Append("\n");
if (_ok) { 
_s.Append("✅ Bluetooth : autorisé");
 }else {
_s.Append("❌ Autorisations manquantes : appuyez sur « Autoriser Bluetooth »").Append("\n");
_s.Append("(Android demande aussi la localisation pour rechercher le boîtier BLE)");
 };
_s.Append(anywheresoftware.b4a.keywords.Common.CRLF);
// boitierMemorise returns an empty string when no address is stored.
if ((_mem).equals("")) { 
_s.Append("Boîtier : aucun pour l\'instant (le premier AEON / BUELL / HARLEY / KAIROS trouvé sera mémorisé)");
 }else {
_s.Append("Boîtier mémorisé : ").Append(_mem);
 };
_s.Append(anywheresoftware.b4a.keywords.Common.CRLF).Append(anywheresoftware.b4a.keywords.Common.CRLF);
_s.Append("Activer AEON Auto dans Android Auto (une seule fois) :").Append("\n");
_s.Append("1. Ouvrez les paramètres d\'Android Auto sur ce téléphone.").Append("\n");
_s.Append("2. Touchez 10 fois « Version » pour activer le mode développeur.").Append("\n");
_s.Append("3. Menu ⋮ > Paramètres pour les développeurs > cochez « Sources inconnues ».").Append("\n");
_s.Append("4. Branchez le téléphone : AEON Auto apparaît dans le lanceur Android Auto.").Append("\n").Append("\n");
_s.Append("Sur l\'écran de la voiture : bouton menu en haut à droite (relais, relais temporisé réglé ci-dessous, démo, reconnexion).");
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence(_s.ToString()));
mostCurrent._btnautoriser.setVisible(anywheresoftware.b4a.keywords.Common.Not(_ok));
mostCurrent._btnoublier.setVisible((_mem).equals("") == false);
return "";
}
public static boolean  _hasallpermissions() throws Exception{
String _perm = "";
{
final BA.IterableList group2 = _requiredpermissions();
final int groupLen2 = group2.getSize()
;int index2 = 0;
;
// Returns false at the first missing permission.
for (; index2 < groupLen2;index2++){
_perm = BA.ObjectToString(group2.Get(index2));
if (_permissions.Check(_perm)==anywheresoftware.b4a.keywords.Common.False) { 
return anywheresoftware.b4a.keywords.Common.False;};
 }
};
return anywheresoftware.b4a.keywords.Common.True;
}
public static void initializeProcessGlobals() {
    // Guarded so that _process_globals runs once per process; checked exceptions are rethrown
    // unchecked.
    if (processGlobalsRun == false) {
	    processGlobalsRun = true;
		try {
		    _process_globals();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
}
public static String  _process_globals() throws Exception{
_permissions = new anywheresoftware.b4a.objects.RuntimePermissions();
_phone = new anywheresoftware.b4a.phone.Phone();
return "";
}
public void oublierBoitier() {
	// Removes the remembered address, so the next scan started by connecter falls back to name
	// matching. The car side reads the address only when a scan starts, so an open link stays up.
	getSharedPreferences("aeon_auto", MODE_PRIVATE).edit().remove("mac").remove("").apply();
}
/**
 * Returns an empty string when no address is stored; otherwise a name label followed by the
 * address in parentheses.
 */
public String boitierMemorise() {
	SharedPreferences prefs = getSharedPreferences("aeon_auto", MODE_PRIVATE);
	String mac = prefs.getString("mac", null);
	if (mac == null)
		return "";
	return prefs.getString("", "?") + " (" + mac + ")";
}
/**
 * Uses the same key and default of 1 as Relais.duree.
 */
public int dureeTempo() {
	return getSharedPreferences("aeon_auto", MODE_PRIVATE).getInt("tempo", 1);
}
public void reglerTempo(int duree) {
	getSharedPreferences("aeon_auto", MODE_PRIVATE).edit().putInt("tempo", duree).apply();
}
// XORs the data with the package name, version name, version code and a salt derived from slt
public static String decode(byte[] data, int slt) throws Exception{
	// The salt is slt divided by 9 with integer division, plus a fixed offset; it is packed
	// big-endian into the fourth key part below.
	int salt = slt / 9 + 845775;
	// The first three parts depend only on the installed package, so they are computed once; only
	// the low byte of versionCode is used.
	if (keyParts == null) {
		keyParts = new byte[4][];
		keyParts[0] = BA.packageName.getBytes("UTF8");
		keyParts[1] = BA.applicationContext.getPackageManager().getPackageInfo(BA.packageName, 0).versionName.getBytes("UTF8");
		if (keyParts[1].length == 0) keyParts[1] = "".getBytes("UTF8");
		keyParts[2] = new byte[] {(byte)BA.applicationContext.getPackageManager().getPackageInfo(BA.packageName, 0).versionCode};
	}
	keyParts[3] = new byte[] {(byte)(salt >>> 24), (byte)(salt >>> 16), (byte)(salt >>> 8), (byte)salt};
	// The parts are applied in turn, each cycling over data by index modulo its length. The XOR
	// changes data in place, so the caller's array holds the result afterwards.
	for (int i = 0;i <= 3;i++) {
		try {
			for (int k = 0;k < data.length;k++)
				data[k] ^= keyParts[i][k % keyParts[i].length];
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	// The result bytes are read as UTF-8.
	return new String(data, "UTF8");
} 
       }

/*
 * Runs an Android app that takes the user through permission grants and Bluetooth pairing with a
 * device whose name starts with "Fyto", then shows valence and arousal readings and time counters
 * received from that device. draw() works as a state machine: the permissionScreen,
 * deniedPermissionsScreen, appInitialized and isActivated flags choose the screen, and within
 * runApp the pageID string chooses the page. mouseReleased reads the same pageID to decide what a
 * tap or swipe means. Settings and counters persist in one 'apdb' row of a local SQLite table,
 * which is read in setup and updated by callbacks. Incoming Bluetooth text flows through
 * onBluetoothDataEvent to bluetoothReact, and a worker thread opens a TCP connection that runApp
 * later uses to send a login line.
 */
package cz.zendeza.fytolab;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import ketai.data.KetaiSQLite;
import ketai.net.bluetooth.KetaiBluetooth;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Processing calls setup once and then draw once per frame. Every field below is shared between
 * that frame loop, the touch handlers, the Android permission and activity callbacks, the
 * Bluetooth data callback and the server thread.
 */
public class Fytograf extends PApplet {   


/**
 * The socket and its two streams are assigned only by connectToServer, on its worker thread;
 * output is later written by logInToServer.
 */
Socket client;
BufferedReader input;
PrintWriter output;
/**
 * The server address can be overridden through a JVM system property; otherwise the literal
 * default is used.
 */
String serverIP = System.getProperty("fytograf.serverIP", "203.0.113.10"); // IP adresa serveru, a setting can point it elsewhere
int serverPort = 5026;             // Port serveru
/**
 * This name is sent, after passing through cryptString, as the single login line to the server.
 */
String appName ="fytograf";


Activity activity;
/**
 * Stays null until checkPermissionsAndInitialize creates it, so the callbacks that receive
 * Bluetooth events test it for null first.
 */
KetaiBluetooth bt=null;
BluetoothAdapter bluetoothAdapter;
/**
 * permissionsGranted reflects the current session's request result. permissionsWereGranted is
 * loaded from the 'permissions' column in setup. Either one is enough to let initialisation run.
 */
boolean permissionsGranted = false;
boolean permissionsWereGranted = false;
boolean appInitialized = false;
/**
 * draw checks these two screen flags before anything else, so they take priority over the app
 * pages.
 */
boolean permissionScreen = false;
boolean deniedPermissionsScreen = false;
/**
 * Loaded from the 'data' column; while false, draw shows the pairing walkthrough instead of
 * runApp.
 */
boolean isActivated = false;



/**
 * Six update-notice lines shown on the connect page; displayBTconnect draws only entries longer
 * than one character, so the empty defaults stay hidden.
 */
String[] aktualizace ={"","","","","",""};
PImage icoHand, icoWarningOrange, logo, icoBan, icoSoundOff, icoSoundOn, icoTrash, icoInfo, electrodes, icoKarusel0, icoKarusel1, fivedots, usbPow, arrowLeft, arrowRight, kyticka, vamodel, icoBT; //všechny obrázky
Button permissionButton, retryButton, nextButton;
ClassDlazdiceButton connectButton, offlineButton, SoundButton, removeDBButton;
/**
 * notifyPosY is the current bottom edge of the sliding notification panel and notifyPosYMax is its
 * target; both are reset to 0 when an animation finishes or a new one starts.
 */
float notifyPosY =0;
float notifyPosYMax =0;
float maxWidth;
/**
 * When true, the next call to notification() restarts its timer and measures its text again.
 */
boolean notifyEntry = true;
long notifyMillis;
KetaiSQLite db;
/**
 * Touch-down coordinates stored by mousePressed; mouseReleased compares startX with the release
 * position to detect a swipe.
 */
float startX, startY;
/**
 * deviceFound and isBTpaired are set by checkPairedDevices and never reset here; connected is set
 * by the server thread and cleared by runApp after the login is sent.
 */
boolean deviceFound = false, isBTenabled = false, isBTpaired = false, connected = false;
/**
 * millis() value at the moment a connection attempt starts; runApp gives up 10000 ms after it.
 */
float searchMillis;
/**
 * 0 shows the main page and 1 the settings page; mouseReleased clamps it to that range.
 */
int karuselPage = 0;
/**
 * While true, the settings page accepts no new command and displayKarusel keeps running the
 * "request sent" notification.
 */
boolean getNotifyRequestSent = false;
int fader = 0;
/**
 * One percent of the display width and height; nearly all sizes and positions are expressed in
 * these units so the layout scales with the screen.
 */
float pix, piy;
/**
 * ARGB colour literals with full alpha; fill(colour, alpha) overrides that alpha where a fade is
 * needed.
 */
int cervena = 0xFFD32F2F;    
int ruzova = 0xFFE91E63;     
int zelena = 0xFF006B3C;     
int fialova = 0xFF7B1FA2;    
int bila = 0xFF90CAF9;       
int modra = 0xFF1976D2;   
int svModra = 0xFF00A9E0;   
boolean removedData = false;




/**
 * Walkthrough phase 0 to 3. Taps advance it from 0 to 2; only displayBTpairing moves it to 3, once
 * a paired device is detected.
 */
int BTpairingPhase = 0;
/**
 * Set each frame by draw or runApp to "pairing", "karusel" or "connect"; mouseReleased treats any
 * other value as the permission screens.
 */
String pageID ="";
/**
 * deviceConnected means a "Fyto" device appeared in the connected list. connecting is true during
 * an attempt. waitForConnection is true after the connect call has been issued, so it is not
 * repeated.
 */
boolean deviceConnected = false;
boolean connecting = false;
boolean waitForConnection = false;




/**
 * State for the five-dot "connecting" animation: the step counter, the covered width in pixels and
 * the time of the last step.
 */
int animationCounter =0;
long buttonMillis;
int lengthOfRect;
float animationMillis;
/**
 * Set by the offline tile so the carousel can be browsed without a device; a left swipe on the
 * carousel clears it.
 */
boolean offline = false;
/**
 * Last raw Bluetooth message as text; bluetoothReact parses it.
 */
String receivedText ="";
/**
 * Latest valence and arousal from a "5678" message; mainPage maps them into the model image.
 */
float valenceInput, arousalInput;
int currentCollor;
//Data 

int[] emoStateCounter = new int[6]; //0 neutral, 1 positiveExcited, 2 positiveDeexcited, 3 negativeDeexcited, 4 negativeExcited,   5 heightened excitation


/**
 * Mirrors the 'toneon' column. It changes only when the device answers "toneon" or "toneoff", not
 * when the button is pressed.
 */
boolean toneAllowed = false;




/**
 * The swipe tutorial runs while tutor is true. It starts at step -1 and ends after step 2, with
 * each step lasting stepDuration milliseconds from stepStartTime.
 */
boolean tutor = true;
int tutorialStep = -1;
int stepStartTime =0;
int stepDuration =1000;
float handX, handY;
String titleText ="";

@Override
public void onCreate(Bundle savedInstanceState) {
  // The Processing fragment needs the superclass call to finish its own creation.
  super.onCreate(savedInstanceState);
}

// Předává výsledky aktivit do KetaiBluetooth
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
  // Activity results arrive before Bluetooth is initialised, so they are forwarded only once bt
  // exists.
  if (bt != null) {
    bt.onActivityResult(requestCode, resultCode, data);  // Default handling
  }
}
// Callback when Bluetooth data is received
public void onBluetoothDataEvent(String deviceName, byte[] data) {
  // Data that arrives before permissions are granted or before bt exists is logged and dropped
  // without parsing.
  if (permissionsGranted && bt != null) {
    // The byte array is decoded with the platform default charset.
    receivedText = new String(data);  // Převede přijatá data na text
    println("Data received from device " + deviceName + ": " + receivedText);
    bluetoothReact();
  } else {
    println("Bluetooth data event received, but permissions are not granted or Bluetooth is not initialized.");
  }
}


/**
 * Runs once. It sizes assets relative to the screen, builds the buttons, opens or creates the
 * database row and decides whether the permission explanation must be shown.
 */
@Override
public void setup() {
  orientation(PORTRAIT);
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    // On API 23 and above this may open a system dialog before the first frame is drawn.
    ignoreBatteryOptimizations();
  } 
  // For example, a display 1080 pixels wide gives pix = 10.8, so piy*2.5 on a 2400-pixel-tall
  // screen is 60 pixels.
  pix = displayWidth/parseFloat(100);
  piy = displayHeight/parseFloat(100);
  println("pix: "+pix+" piy: "+piy);
  // The tutorial hand starts at the horizontal centre, and updateHandPosition eases it from there.
  handX = width/2;
  
icoWarningOrange = loadImage("icoWarningOrange.png");
// Every image is resized the same way: a fixed height as a share of screen height, and a width
// taken from the aspect ratio. For example, a 200×100 image with piy = 20 gets a height of 50, a
// ratio of 2 and a width of 100.
float vyska = piy*2.5f;
float pomer = (float)icoWarningOrange.width/icoWarningOrange.height;
float sirka = vyska*pomer;
icoWarningOrange.resize(parseInt(sirka),parseInt(vyska));
  
icoInfo = loadImage("icoInfo.png");
vyska = piy*2.5f;
pomer = (float)icoInfo.width/icoInfo.height;
sirka = vyska*pomer;
icoInfo.resize(parseInt(sirka),parseInt(vyska));  

fivedots = loadImage("fivedots.png");
vyska = piy*2.5f;
pomer = (float)fivedots.width/fivedots.height;
sirka = vyska*pomer;
fivedots.resize(parseInt(sirka),parseInt(vyska));   

icoKarusel0 = loadImage("icoCarusel0.png"); 
icoKarusel1 = loadImage("icoCarusel1.png");
// Both carousel icons take their size from icoKarusel1's aspect ratio, which keeps them identical
// in size.
vyska = piy*2;
pomer = (float)icoKarusel1.width/icoKarusel1.height;
sirka = vyska*pomer;
icoKarusel0.resize(parseInt(sirka),parseInt(vyska)); 
icoKarusel1.resize(parseInt(sirka),parseInt(vyska)); 

icoBT = loadImage("icoBT.png"); 
vyska = piy*6;
pomer = (float)icoBT.width/icoBT.height;
sirka = vyska*pomer;
icoBT.resize(parseInt(sirka),parseInt(vyska)); 

icoBan = loadImage("icoBan.png"); 
vyska = piy*6;
pomer = (float)icoBan.width/icoBan.height;
sirka = vyska*pomer;
icoBan.resize(parseInt(sirka),parseInt(vyska)); 

icoSoundOn = loadImage("soundOn.png"); 
vyska = piy*6;
pomer = (float)icoSoundOn.width/icoSoundOn.height;
sirka = vyska*pomer;
icoSoundOn.resize(parseInt(sirka),parseInt(vyska)); 

icoSoundOff = loadImage("soundOff.png"); 
vyska = piy*6;
pomer = (float)icoSoundOff.width/icoSoundOff.height;
sirka = vyska*pomer;
icoSoundOff.resize(parseInt(sirka),parseInt(vyska)); 

icoTrash = loadImage("icoTrash.png"); 
vyska = piy*6;
pomer = (float)icoTrash.width/icoTrash.height;
sirka = vyska*pomer;
icoTrash.resize(parseInt(sirka),parseInt(vyska)); 

logo = loadImage("logo.png");
vyska= piy*15;
pomer = (float)logo.width/logo.height;
sirka = vyska*pomer;
logo.resize(parseInt(sirka), parseInt(vyska));

electrodes = loadImage("electrodes.png");
vyska= piy*25;
pomer = (float)electrodes.width/electrodes.height;
sirka = vyska*pomer;
electrodes.resize(parseInt(sirka), parseInt(vyska));

usbPow = loadImage("usbPow.png");
vyska= piy*25;
pomer = (float)usbPow.width/usbPow.height;
sirka = vyska*pomer;
usbPow.resize(parseInt(sirka), parseInt(vyska));

kyticka = loadImage("kyticka.png");
vyska= piy*25;
pomer = (float)kyticka.width/kyticka.height;
sirka = vyska*pomer;
kyticka.resize(parseInt(sirka), parseInt(vyska));

vamodel = loadImage("vamodel.png");
vyska= piy*20;
pomer = (float)vamodel.width/vamodel.height;
sirka = vyska*pomer;
vamodel.resize(parseInt(sirka), parseInt(vyska));

icoHand = loadImage("icoHand.png");
vyska= piy*4;
pomer = (float)icoHand.width/icoHand.height;
sirka = vyska*pomer;
icoHand.resize(parseInt(sirka), parseInt(vyska));

arrowLeft = loadImage("arrowLeft.png");
vyska= piy*1;
pomer = (float)arrowLeft.width/arrowLeft.height;
sirka = vyska*pomer;
arrowLeft.resize(parseInt(sirka), parseInt(vyska));

arrowRight = loadImage("arrowRight.png");
vyska= piy*1;
pomer = (float)arrowRight.width/arrowRight.height;
sirka = vyska*pomer;
arrowRight.resize(parseInt(sirka), parseInt(vyska));
 
// These buttons are created again by the screen methods each frame. The positions set here only
// matter until the first redraw.
permissionButton = new Button("Udělit oprávnění", height-height/3); 
retryButton = new Button("Zkusit znovu", height-height/3); 
nextButton = new Button("Zkusit znovu", height-height/3); 

// Each tile is a square of side width/2*0.7, centred in its half of the screen and nudged inward
// by 4*pix. For example, with width 1000 and pix 10 the side is 350, the connect tile's x is
// 250-175+40 = 115 and the offline tile's x is 750-175-40 = 535.
connectButton = new ClassDlazdiceButton("PŘIPOJIT\nfytograf",icoBT, parseInt((width/4-(width/2*0.7f)/2+pix*4)), parseInt((height-piy*7)-(width/2 *0.7f)), parseInt(width/2 *0.7f),  parseInt(width/2 *0.7f), 245 ,100, piy*1.8f);
offlineButton = new ClassDlazdiceButton("ZŮSTAT\noff-line",icoBan,parseInt((width-width/4-(width/2*0.7f)/2-pix*4)), parseInt((height-piy*7)-(width/2 *0.7f)), parseInt(width/2 *0.7f),  parseInt(width/2 *0.7f), 245 ,100, piy*1.8f);
// These two tiles get zero size here; settingsPage rebuilds them with real geometry before they
// can be drawn or tapped.
SoundButton = new ClassDlazdiceButton("ZAPNOUT\nzvuk",icoSoundOff,0,0,0,0, 245 ,100, piy*1.8f);
removeDBButton = new ClassDlazdiceButton("SMAZAT\nzáznamy",icoTrash,0,0,0,0, 245 ,100, piy*1.8f);




// Definice SQL příkazu pro vytvoření tabulky
String CREATE_DB_SQL = "CREATE TABLE hlavnidata (" +
                       "id TEXT NOT NULL, " +               //string s nastavenim
                       "data INTEGER NOT NULL DEFAULT 0, " +   //0 neaktivován
                       "permissions INTEGER NOT NULL DEFAULT 0, " +  //0 neschváleno
                       "Q0 INTEGER NOT NULL DEFAULT 0, " +       
                       "Q1 INTEGER NOT NULL DEFAULT 0, " +       
                       "Q2 INTEGER NOT NULL DEFAULT 0, " +       
                       "Q3 INTEGER NOT NULL DEFAULT 0, " +       
                       "Q4 INTEGER NOT NULL DEFAULT 0, " +       
                       "Q5 INTEGER NOT NULL DEFAULT 0, " +  
                       "toneon INTEGER NOT NULL DEFAULT 0);";       //zvuk zapnut či vypnut
                

// Inicializace databáze
db = new KetaiSQLite(this, "database1.db");

// Kontrola, zda tabulka existuje, a pokud ne, vytvoření tabulky
if (!db.tableExists("hlavnidata")) {
  // Creates a single-purpose table: the 'data' flag marks completed pairing, 'permissions' marks
  // granted permissions, Q0 to Q5 hold the six counters in emoStateCounter order and 'toneon'
  // holds the sound state.
  db.execute(CREATE_DB_SQL);
}

// Dotaz na existenci primárního záznamu
db.query("SELECT * FROM hlavnidata WHERE id = 'apdb'");


// A non-empty table means the 'apdb' row was written earlier. Every row is read, so if there were
// several, the last one would win.
if (db.getRecordCount("hlavnidata") > 0) {
  // Vyplnění proměnných
   db.query("SELECT * FROM hlavnidata");
    while (db.next()) {
      println("---setup read data-------------");
   // Each stored flag is an INTEGER compared with 1, so any other value reads as false.
   isActivated = db.getInt("data") == 1;
    println("isActivated: "+isActivated);
    
  permissionsWereGranted = db.getInt("permissions") == 1;
    println("permissions: "+permissionsWereGranted);


    emoStateCounter[0] = db.getInt("Q0");
    emoStateCounter[1] = db.getInt("Q1");
    emoStateCounter[2] = db.getInt("Q2");
    emoStateCounter[3] = db.getInt("Q3");
    emoStateCounter[4] = db.getInt("Q4");
    emoStateCounter[5] = db.getInt("Q5");
    
    toneAllowed = db.getInt("toneon") == 1;
    
    println("Q0 "+emoStateCounter[0]+" Q1 "+emoStateCounter[1]+" Q2 "+emoStateCounter[2]+" Q3 "+emoStateCounter[3]+" Q4 "+emoStateCounter[4]+" Q5 "+emoStateCounter[5]+" tone: "+toneAllowed); 
    println("----------------"); 
    }
  // Even with an earlier grant on record, the current state is checked again. requestPermissions
  // only asks for the permissions that are missing now.
  if (permissionsWereGranted) {
     println("Již aktivováno, ale musí projít přes permissions.");
  requestPermissions();
    }
} else {
  
  // The first launch inserts the single 'apdb' row that every later UPDATE targets, with every
  // flag and counter set to 0.
  String insertSql ="INSERT INTO hlavnidata (`id`,`data`,`permissions`,`Q0`,`Q1`,`Q2`,`Q3`,`Q4`,`Q5`,`toneon`) VALUES ('apdb', '0', '0', '0', '0', '0', '0', '0', '0', '0')";
   if (!db.execute(insertSql)) {
      println("Chyba při vkládání nového záznamu");
    } else {
      println("Nový záznam byl úspěšně vložen.");
    }
  
  
}

     
// The explanation screen appears only when no earlier grant is stored in the database.
if (permissionsWereGranted) {
  permissionScreen = false;
}
   else {
     permissionScreen = true;
   }
}



@Override
public void draw() {
  // The full clear each frame is needed because every screen is drawn from scratch.
  background(255);  
  // Checked in priority order. The two permission screens come first; without initialisation the
  // app keeps retrying it; and until pairing completes, the walkthrough runs instead of the app.
  if (permissionScreen) {
    displayPermissionExplanation(); 
  } else if (deniedPermissionsScreen) {
    displayDeniedPermissionsScreen();  
  } else if (appInitialized) {
  if(isActivated){
    runApp();  
  } else {
     //spustit pairing 
     pageID = "pairing";
    displayBTpairing();
  }
    
  } else {
    // draw calls this every frame until appInitialized becomes true. Because of that, an early
    // return inside it is simply retried on the next frame.
    println("Jdi na inicializaci");
    checkPermissionsAndInitialize();  // Inicializace aplikace po získání oprávnění
  }
}

/**
 * Rebuilt each frame. The second text block starts at the y returned by the first textWrap, so the
 * paragraphs stack without overlapping whatever their length.
 */
public void displayPermissionExplanation() {  
  imageMode(CENTER);
  image(logo, width/2, height/4); 
  fill(0xFF0A945E);
  textAlign(CENTER,CENTER);
  textSize(piy*3);
  text("Vítejte v aplikaci\npro váš elektrofytograf",width/2,height/4-logo.height/2-piy*3);
  fill(100);
  textAlign(CENTER,CENTER);
  textSize(piy*2);
  String textToWrap = "Aplikace pro svůj provoz potřebuje oprávnění pro přístup k\u00a0bluetooth a\u00a0přesné poloze.";
  float lastYpos = textWrap(textToWrap, width/2, height/4+logo.height/2+piy*3,width*0.8f);
   textSize(piy*1.7f);
   textToWrap = "Obě tato oprávnění jsou nezbytná pro komunikaci aplikace s\u00a0elektrofytografem prostřednictvím bluetooth.\n\nAplikace přesnou polohu využívá k\u00a0vyhledávání okolních zařízení a\u00a0navázání komunikace. Údaje o\u00a0vaší poloze nijak neshromažďujeme ani neuchováváme.\n\nVzorová Dílna Příkladov";
    textWrap(textToWrap, width/2, piy*4+lastYpos,width*0.8f);
  
  // The button is recreated here so that mouseReleased tests the same rectangle that was just
  // drawn.
  permissionButton = new Button("Rozumím, udělit oprávnění", height-piy*12); 
    permissionButton.Draw();
}

/**
 * Same layout as the explanation screen, plus manual instructions. The step list is drawn
 * left-aligned at 20% of the width, and each block starts below the previous one.
 */
public void displayDeniedPermissionsScreen() {
  //text upozorňující že oprávnění jsou zamítnuta

  imageMode(CENTER);
  image(logo, width/2, height/4); 
  fill(0xFF0A945E);
  textAlign(CENTER,CENTER);
  textSize(piy*3);
  text("Oprávnění byla zamítnuta.",width/2,height/4-logo.height/2-piy*3);
  fill(100);
  textAlign(CENTER,CENTER);
  textSize(piy*2);
  String textToWrap = "Oprávnění pro přístup k\u00a0bluetooth a\u00a0přesné poloze byla zamítnuta. Bez těchto oprávnění nemůže aplikace dále pracovat.";
  float lastYpos = textWrap(textToWrap, width/2, height/4+logo.height/2+piy*3,width*0.8f);
   textSize(piy*1.7f);
   textToWrap = "Pokud oprávnění odmítnete udělit, můžete tak učinit později ručně.";
   lastYpos = textWrap(textToWrap, width/2, piy*4+lastYpos,width*0.8f);
   fill(0xFF0A945E);
  textAlign(CENTER,CENTER);
  textSize(piy*2);
  String howToTitle = "Jak na to:";
  lastYpos = textWrap(howToTitle, width*0.2f, piy*4+lastYpos,width*0.8f);  
   fill(100);
    textSize(piy*1.7f);
    textAlign(LEFT,CENTER);
    String howToSteps = " - dlouze podržte ikonu aplikace\n - otevřete dialog 'o aplikaci'\n - nalezněte 'oprávnění' a zvolte\n - povolte oprávnění";
  textWrap(howToSteps, width*0.2f, piy*2+lastYpos,width*0.8f);
  
  // Recreated each frame so the rectangle that the retry tap is tested against matches the drawn
  // one.
  retryButton = new Button("Zkusit znovu", height-piy*12); 
  retryButton.Draw();
}

/**
 * Builds the permission list and asks only for the ones not yet held. The result arrives
 * asynchronously in onRequestPermissionsResult under request code 1.
 */
public void requestPermissions() {
  Activity activity = getActivity();
  ArrayList<String> permissions = new ArrayList<String>();
  permissions.add("android.permission.BLUETOOTH");
  permissions.add("android.permission.BLUETOOTH_ADMIN");
  // The three permissions added inside this block exist only from API 31 (S) upward.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // starší Android tato oprávnění nezná a zamítl by je
  permissions.add("android.permission.BLUETOOTH_SCAN");
  permissions.add("android.permission.BLUETOOTH_ADVERTISE");
  permissions.add("android.permission.BLUETOOTH_CONNECT");
  }
  permissions.add("android.permission.ACCESS_FINE_LOCATION");
  permissions.add("android.permission.INTERNET");
  

  
  // Osvědčení pro Android 6.0+ (API 23+)
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    ArrayList<String> permissionsToRequest = new ArrayList<String>();
    
    for (String permission : permissions) {
      // Zkontroluj, zda už je oprávnění uděleno
      if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        permissionsToRequest.add(permission);
      } else {
        println("Permissions již uděleny: " + permission);
      }
    }

    // Pokud nejsou udělena některá oprávnění, vyžádej si je
    if (!permissionsToRequest.isEmpty()) {
      // Nothing is decided at this point; permissionsGranted stays unchanged until the callback
      // runs.
      activity.requestPermissions(permissionsToRequest.toArray(new String[0]), 1);
    } else {
      permissionsGranted = true; // Pokud jsou všechna oprávnění udělena
    }
  } else {
    // Below API 23, permissions are granted at install time, so the flag is set at once.
    permissionsGranted = true; // Pokud je zařízení pod API 23, povolení se nemusí řešit
  }
}


@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  // Code 1 is the request code used by requestPermissions.
  if (requestCode == 1) {
    permissionsGranted = grantResults.length > 0; // an interrupted request arrives empty
    // The loop stops at the first denied entry, so a single denial is enough to show the denied
    // screen.
    for (int i = 0; i < permissions.length; i++) {
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        println("Permission denied: " + permissions[i]);
        permissionsGranted = false;
        break;
      } else {
        println("Permission granted: " + permissions[i]);
      }
    }

    if (permissionsGranted) {
      // The grant is written to the database only once, the first time it happens.
      if (!permissionsWereGranted) {//pokud oprávnění nebyla udělena, uložím si je do databáze...
      String updateSql = "UPDATE hlavnidata SET `permissions` = 1 WHERE `id` = 'apdb'";
      if (!db.execute(updateSql)) {
        println("Chyba při aktualizaci záznamu");
      } else {
        println("Záznam byl úspěšně aktualizován.");
      }
      }
      // Po získání všech oprávnění začne inicializaci aplikace draw() v příštím snímku, na svém vlákně
    } else {
      // draw shows the denied screen from the next frame until the user taps retry.
      deniedPermissionsScreen = true;
    }
  }
}

/**
 * Runs only after a current or stored grant. It gets the Bluetooth adapter, makes sure Bluetooth
 * is on, starts the Bluetooth layer, loads update notices and may start the server connection
 * before marking the app initialised.
 */
public void checkPermissionsAndInitialize() {
  // Inicializace proběhne jen při udělených oprávněních
  if (permissionsGranted || permissionsWereGranted) { //pokdu byla jen udělena a nebo dříve - a to ještě stačí
    
    println("Inicializace jako setup");
      // The adapter is looked up once. On API 31 and above it comes from BluetoothManager, and on
      // older versions from the static default.
      if (bluetoothAdapter == null) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
  } else {
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }
}
    // If Bluetooth is off, the user is asked to enable it and appInitialized stays false, so draw
    // comes back here on the next frame. A null adapter skips this check and initialisation
    // continues.
    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
    requestBluetoothEnable();  // Požádat o povolení Bluetooth
    return; // Ukončit, dokud není Bluetooth povolen
  }
    // The Bluetooth object is created only once, even if this method runs again.
    if (bt == null) {
  bt = new KetaiBluetooth(this);
}
    
  bt.start();
  println("bluetooth started");
     
//načte aktualizace ze sítě 
     
  try {
  // The notice list from the network is used only if it has at least two lines. A shorter result,
  // a null result or an exception leaves the two default lines in the first slots.
  String[] loaded = loadStrings("http://updates.example/files/fytograf.txt");
  if (loaded != null && loaded.length > 1) {
    aktualizace = loaded;
  } else {
    aktualizace[0] = "Apliakce je aktuální - v. 1.1";
    aktualizace[1] = "Firmware je aktuální - v. 1.7";
  }
} catch (Exception e) {
  aktualizace[0] = "Apliakce je aktuální - v. 1.1";
  aktualizace[1] = "Firmware je aktuální - v. 1.7"; 
} 

println(aktualizace[0]+" aktualizace "+aktualizace[1]);  
  
    // The server connection is opened on a separate thread so the frame loop doesn't block on the
    // socket.
    if(isInternetAvailable()){
       println("Internet k dispozici, připojuji se k serveru...");
  
      startConnectionThread();
    }
    // From the next frame on, draw goes to runApp or to the pairing walkthrough instead of coming
    // back here.
    appInitialized = true; // Aplikace je připravena k použití



  }
  }

/**
 * Runs each frame once the app is activated. It finishes a pending server login, advances a
 * Bluetooth connection attempt, checks whether the device is still connected and then draws the
 * carousel or the connect page.
 */
public void runApp() {
  background(255);
  //Logika spuštění aplikace po povolení všech oprávnění
if(connected){
  logInToServer();
  connected = false; //a hned přepnu zpět...
  
    }
    



// The first frame of an attempt calls connect on the first paired device whose name starts with
// "Fyto". Later frames only poll the connected list, until a match appears or the timeout fires.
if(connecting){
  if(!waitForConnection){ //pokud ještě nejsme  přpojení, tedy nečekáme...
    ArrayList<String> devices = bt.getPairedDeviceNames();
    for (String device : devices) { //pro každé spárované zařízení
            if (device.startsWith("Fyto")) { //Filtr - připojím se jen k tomu co začíná na Fyto
                bt.connectToDeviceByName(device); //a připojuji se
                println("Connecting to device: " + device);
                waitForConnection = true; //nyní přepnu na čekání
                karuselPage = 0;
                removedData = false;
                break;
            }
        }
    // Clearing the list has no effect on the attempt; the list is fetched again each frame.
    devices.clear(); //smažu pro úsporu paměti
    }
    //Teď více méně čekám propojení a nebo vypršení časového limitu
    ArrayList<String> devicesConnectedNow = bt.getConnectedDeviceNames();//seznam připojených
    for (String devicesConnected : devicesConnectedNow) { //Pro každé připojené nyní
            if (devicesConnected.startsWith("Fyto")) {//které začíná na Fyto
                println("Connected to device: " + devicesConnectedNow);
                connecting = false;
                deviceConnected = true;
                waitForConnection = false;
                break;
            }
        }
    devicesConnectedNow.clear(); //smažu pro úsporu paměti
    
    // For example, an attempt started at searchMillis = 5000 is abandoned on the first frame after
    // millis() passes 15000.
    if(searchMillis+10000< millis()){ //vypršel časový limit pro navázání spojení
    connecting = false; 
     println("hledám device - čas vypršel...");
     deviceConnected = false;
     waitForConnection = false;
    
  }
  
}
//kontrola, zda spojení stále trvá - bez připojeného zařízení vznikne výjimka
ArrayList<String> names = bt.getConnectedDeviceNames();
 // get(0) throws on an empty list, and substring throws on a first name shorter than six
 // characters. Either exception clears deviceConnected, so an empty list always switches back to
 // the connect page. The equals result is not used.
 try {
String namePrefix = names.get(0).substring(0, 6);
  namePrefix.equals("Fyto");

} catch (Exception e) {
deviceConnected = false;
}
names.clear(); //smažu pro úsporu paměti
    
 // Offline mode reaches the carousel without a device.
 if(deviceConnected||offline){
      pageID="karusel";
      }else{
        pageID="connect";
      }

    if (pageID.equals("karusel")) {   
     displayKarusel();
  }else  if (pageID.equals("connect")) {  
     displayBTconnect();
  }




}

/**
 * Opens the system dialog only when the app is not yet exempt from battery optimisation, so later
 * launches don't ask again.
 */
public void ignoreBatteryOptimizations() {
println("Call ignore battery optimalizations");
  Activity activity = getActivity();

  PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
  // verify if app has IPM.IBO-permission
  if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
    // only if not already granted, ask for permission
    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    intent.setData(Uri.parse("package:" + activity.getPackageName()));
    activity.startActivity(intent);
    println("intent: package:" + activity.getPackageName());
  }
}


/**
 * XORs each character with a fixed constant, so applying the method twice gives back the original
 * string. For example, 'A' (0x41) becomes 0x10 and then 0x41 again. An empty input returns an
 * empty string.
 */
public String cryptString(String inputString) {
  char[] charInputString = inputString.toCharArray();
  String cryptedOutputString = ""; 
  for (int i = 0; i < charInputString.length; i++) {
    char encryptedChar = (char) (charInputString[i] ^ 0x51);
    cryptedOutputString += encryptedChar;
  }
  
  return cryptedOutputString; 
}


/**
 * Delegates to cryptString, so encoding and decoding are the same operation.
 */
public String encryptString(String inputString){
    return cryptString(inputString);
}

public void logInToServer(){
    // output was created with autoflush, so println sends the line at once.
    println("login");
    // Odeslání zprávy na server
    output.println(cryptString(appName));
}

/**
 * connectToServer blocks while the socket connects, so it runs here rather than on the frame
 * thread.
 */
public void startConnectionThread() {
  Thread thread = new Thread(new Runnable() {
    @Override
    public void run() {
      connectToServer();  // Spustí metodu na připojení k serveru
    }
  });
  thread.start();  // Zahájí nové vlákno pro připojení k serveru
}

/**
 * Returns true only if an active network exists and reports the internet capability.
 * getActiveNetwork needs API 23 or above.
 */
public boolean isInternetAvailable() {
  ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

  if (connectivityManager != null) {
    // Získat aktivní síť (na novějších verzích Androidu)
    Network network = connectivityManager.getActiveNetwork();
    if (network != null) {
      // Získat informace o schopnostech sítě
      NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
      
      // Kontrola, zda síť má schopnost připojení k internetu
      return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
  }
  
  return false; // Vrátí false, pokud není žádné aktivní připojení nebo není dostupné
}


/**
 * Runs on the worker thread. It checks the network again, then opens the socket and wraps its
 * streams. Any failure, including a refused connection, leaves connected false, so runApp never
 * tries the login.
 */
public void connectToServer() {
  try {
    // Ověří, zda je i dostupné internetové připojení
    if (isInternetAvailable()) {
  println("Internetové připojení existuje.");
      // Vytvoření socketu pro připojení k serveru
      client = new Socket(serverIP, serverPort);

      // Vstupní a výstupní proudy pro komunikaci se serverem
      input = new BufferedReader(new InputStreamReader(client.getInputStream()));
      output = new PrintWriter(client.getOutputStream(), true);

      // Označení, že bylo připojení úspěšné
      connected = true;
      println("Připojeno k serveru: " + serverIP + " na portu: " + serverPort);
    } else {
      println("Žádné internetové připojení."); // Vypíše chybu, pokud není připojení k dispozici
      connected = false;
    }
  } catch (Exception e) {
    e.printStackTrace();
    println("Chyba při pokusu o připojení k serveru.");
    connected = false;
  }
}

 


/**
 * Drops seconds and whole-day remainders step by step. For example, 90061 seconds gives 1 day
 * (86400), leaves 3661 for 1 hour and leaves 61 for 1 minute, returning "1 dnů, 1 hodin, 1 minut".
 */
public String timeString(int totalSeconds) {
  // Výpočet dní, hodin a minut
  int days = totalSeconds / (60 * 60 * 24);
  int remainingSeconds = totalSeconds % (60 * 60 * 24);

  int hours = remainingSeconds / (60 * 60);
  remainingSeconds = remainingSeconds % (60 * 60);

  int minutes = remainingSeconds / 60;

  // Formátovaný výstup
  return "" + days + " dnů, " + hours + " hodin, " + minutes + " minut";
}

/**
 * Joins the Build fields into key:value pairs separated by '@' in a fixed order.
 */
public String getDeviceInfo() {
  // Výrobce zařízení
  String manufacturer = Build.MANUFACTURER;

  // Model zařízení
  String model = Build.MODEL;

  // Verze systému Android
  String androidVersion = Build.VERSION.RELEASE;

  // SDK verze
  int sdkVersion = Build.VERSION.SDK_INT;

  // Výrobní kód zařízení
  String device = Build.DEVICE;

  // Značka zařízení
  String brand = Build.BRAND;

  // Hardwarové ID
  String hardware = Build.HARDWARE;

  // Produkt
  String product = Build.PRODUCT;

  // Sestavení informací do jednoho řetězce
  return "DeviceManufacturer:" + manufacturer + "@Model:" + model + "@Android Version:" + androidVersion +
         "@SDK Version:" + sdkVersion + "@Device:" + device + "@Brand:" + brand + "@Hardware:" + hardware +
         "@Product:" + product;
}

/**
 * Splits on explicit newlines first, then fills each line greedily word by word. A line is drawn
 * once adding the next word would exceed maxWidth. Each drawn line moves y by the font's ascent
 * plus descent plus one pix. The returned y lies below the last line, and callers use it to place
 * the next block.
 */
public float textWrap(String text, float x, float y, float maxWidth) {
  String[] lines = text.split("\n");

  for (String s : lines) {
    String[] words = s.split(" ");
    String currentLine = "";

    for (int i = 0; i < words.length; i++) {
      String word = words[i];
      float lineWidth = textWidth(currentLine + word);

      if (lineWidth > maxWidth) {
        text(currentLine, x, y);
        currentLine = word + " ";
        y += textAscent() + textDescent() + pix;
      } else {
        currentLine += word + " ";
      }
    }

    text(currentLine, x, y);
    y += textAscent() + textDescent() + pix;
  }
  return y;
}

/**
 * Matches the longer prefix "Fytograf", while runApp connects to any name that starts with "Fyto".
 * It only ever sets the flags to true.
 */
public void checkPairedDevices() {
  ArrayList<String> pairedDevices = bt.getPairedDeviceNames();

  for (String s : pairedDevices) {
    if (s.startsWith("Fytograf")) {
      println("Zařízení je již spárováno.");
      deviceFound = true;
      isBTpaired = true;
      break;
    }
  }
}

/**
 * Opens the system Bluetooth settings; pairing happens there, and displayBTpairing detects the
 * result by polling.
 */
public void requestPairing() {
  println("Otevírám nastavení Bluetooth pro párování se zařízením s prefixem 'Boxeek'");

  // Požádat o otevření nastavení Bluetooth
  Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
  getActivity().startActivity(intent);
}

/**
 * Sends the system request to switch Bluetooth on; checkPermissionsAndInitialize keeps returning
 * early until Bluetooth is enabled.
 */
public void requestBluetoothEnable() {
  Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
  getActivity().startActivity(enableBtIntent);
}

/**
 * Compares the text with its upper-case form, so text with no letters at all also counts as upper
 * case. For example, "PŘIPOJIT" returns true.
 */
public boolean isAllUpperCase(String text) {
  return text.equals(text.toUpperCase());
}

public void copyToClipboard(String text) {
  ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
  ClipData clip = ClipData.newPlainText("label", text);
  clipboard.setPrimaryClip(clip);
}

/**
 * Meant to be called every frame with the same message until it returns true. The panel slides
 * down, stays for timeout milliseconds, slides back up and then resets its own state. To start a
 * new notification, the caller resets notifyPosY, notifyPosYMax and notifyEntry, as mouseReleased
 * does.
 */
public boolean notification(String notify, int timeout, boolean warning) {
  if (notifyEntry) {
    notifyMillis = millis(); 
    notifyEntry = false;
    maxWidth = width-piy*4;
    textSize(piy*2);
    textAlign(CENTER);
    // The first pass draws the text with zero alpha only to learn where it ends, which sets the
    // panel's target height.
    fill(90, 0);
    float lastYpos = textWrap(notify, width/2, piy*4+icoInfo.height, maxWidth);
    notifyPosYMax = lastYpos+piy*2;
  }
  
  noStroke(); 
   if(!warning){
   fill(0xFFE9F5D9);
   }else{
     fill(0xFFFFF0D9);
   }
    // The rectangle starts piy*10 above the screen, so only its rounded bottom corners are
    // visible.
    rect(0, -piy*10, width, notifyPosY+piy*10, pix*5);
    if (notifyPosY <= notifyPosYMax && notifyMillis + timeout > millis()) {
      // Eases toward the target by 1/1.75 of the remaining distance each frame. With a target of
      // 300 the bottom edge goes 0, 171.4, 244.9, 276.4 and so on.
      notifyPosY += (notifyPosYMax - notifyPosY) / 1.75f;
    }
  
  // The icon and text appear only once the panel is within one pixel of its target. Their height
  // is measured again so the panel can grow if needed.
  if (notifyPosY > notifyPosYMax -1) {
     imageMode(CENTER);
   if(warning){
      image(icoWarningOrange, width/2, piy*3);
   }else{
     image(icoInfo, width/2, piy*3);
   }
    maxWidth = width-piy*4;
    textSize(piy*2);
    textAlign(CENTER);
    fill(90);
    float lastYpos = textWrap(notify, width/2, piy*4+icoInfo.height, maxWidth);
    notifyPosYMax = lastYpos+piy*2;
    
  }

  if (notifyMillis + timeout < millis()) {
    if (notifyPosY > 0) {

    // After the timeout the panel rises by a fixed piy*2.5 per frame instead of easing.
    notifyPosY -=  piy*2.5f;
   
    }
    if (notifyPosY <= 0) {

      notifyPosY = 0;
      notifyPosYMax = 0;
      notifyEntry = true;
      return true;
    }
  }


  return false;
}



/**
 * Returns the window height minus the visible display frame in pixels, which is the part covered
 * by system overlays such as the soft keyboard.
 */
public float checkKeyboardHeight() {
  Activity act = getActivity();
  View rootView = act.getWindow().getDecorView().getRootView();
  Rect r = new Rect();
  rootView.getWindowVisibleDisplayFrame(r);
  int screenHeight = rootView.getHeight();
  int visibleHeight = r.height();
  return screenHeight - visibleHeight;
}

/**
 * The notification is drawn after the page so it overlaps the page content.
 */
public void displayKarusel() {
  if (karuselPage == 0) {
    mainPage();
  } 
  if (karuselPage == 1) {
    settingsPage();
  } 
  if(getNotifyRequestSent){
    if(notification("Požadavek odeslán...",2700,false)){
    getNotifyRequestSent = false;
  }
  }

}

/**
 * Rebuilds both tiles each frame so the sound tile's label and icon follow toneAllowed; the label
 * names the action a tap sends. The "O elektrofytografu" text and its underline mark the area that
 * mouseReleased treats as a link.
 */
public void settingsPage() {
  imageMode(CENTER);
  image(logo, width/2, piy*5+logo.height/2); 
  fill(0xFF0A945E);
  textAlign(CENTER, CENTER);
  textSize(piy*3);
  if(deviceConnected){
  text("Nastavení", width/2, piy*5+logo.height);
  }
  if(!toneAllowed){
    SoundButton = new ClassDlazdiceButton("ZAPNOUT\nzvuk",icoSoundOff,parseInt((width/4-(width/2*0.7f)/2+pix*4)), parseInt(height/3), parseInt(width/2 *0.7f),  parseInt(width/2 *0.7f), 245 ,100, piy*1.8f);
  }else{
    SoundButton = new ClassDlazdiceButton("VYPNOUT\nzvuk",icoSoundOn,parseInt((width/4-(width/2*0.7f)/2+pix*4)), parseInt(height/3), parseInt(width/2 *0.7f),  parseInt(width/2 *0.7f), 245 ,100, piy*1.8f);
  }
  SoundButton.Draw();
  removeDBButton = new ClassDlazdiceButton("SMAZAT\nzáznamy",icoTrash,parseInt((width-width/4-(width/2*0.7f)/2-pix*4)), parseInt(height/3), parseInt(width/2 *0.7f),  parseInt(width/2 *0.7f), 245 ,100, piy*1.8f);
  removeDBButton.Draw();
  
  // Stays visible until the next "8765" counter message clears removedData.
  if(removedData){
  String textToWrap = "Vymazání záznamů téměř dokončeno. Nyní restartujte svůj elektrofytograf (odpojte jej od napájení a znovu připojte).\n\nPokud tento krok vynecháte, původní záznamy se brzy obnoví.";
  textWrap(textToWrap, width/2, height/2+piy*10,width*0.8f);
  }
  fill(100);
  textAlign(CENTER, CENTER);
  textSize(piy*2);

  fill(modra);
  textAlign(CENTER, CENTER);
  textSize(piy*3);
  text( "O elektrofytografu", width/2, height-piy*14);
  strokeWeight(3);
  stroke(modra);
  // The underline is exactly as wide as the measured heading text and is centred below it.
  line(width/2-(textWidth("O elektrofytografu")/2), height-piy*12.3f, width/2+(textWidth("O elektrofytografu")/2), height-piy*12.3f);
  strokeWeight(1);

  imageMode(CENTER);
  image(icoKarusel1, width/2, height-piy*7);
}

/**
 * The tutorial replaces the whole page until updateHandPosition clears tutor. After that the page
 * shows connection status, the valence-arousal model with the current point, and the six counters.
 */
public void mainPage() {
  if(tutor){
    
    drawTutorial();
  } else{





  imageMode(CENTER);
  image(logo, width/2, piy*5+logo.height/2); 
  fill(0xFF0A945E);
  textAlign(CENTER, CENTER);
  textSize(piy*3);
  if(deviceConnected){
  text("Jste připojeni", width/2, piy*5+logo.height);
  }else{
  text("Jste off-line", width/2, piy*5+logo.height);
  }
  
  imageMode(CENTER);
  float vamodelYpos = piy*8+logo.height+vamodel.height/2;
  
  image(vamodel, width/2, vamodelYpos);
  if(deviceConnected){
   stroke(0);
   fill(255, 125.f);
    // Valence from -30 to 30 maps to the model's width minus a piy*3 inset. Arousal is mapped in
    // reverse, so that positive values go upward. For example, valence 0 lands on the centre and
    // valence 30 lands piy*3 inside the right edge.
    float valence = map(valenceInput, -30, 30, (-vamodel.width/2)+piy*3, (vamodel.width/2)-piy*3);
    float arousal = map(arousalInput, 30, -30, (-vamodel.height/2)+piy*3, (vamodel.height/2)-piy*3);
    ellipse(width/2+valence, vamodelYpos+arousal, piy*3, piy*3);
    // Rises by 5 each frame, wraps at 255 and is clamped up to 125, so the inner dot pulses
    // between 125 and 250. For example, 250 becomes 255 % 255 = 0 and is raised to 125.
    fader = (fader + 5) % 255;
    if( fader < 125){
    fader = 125;  
      }

    noStroke();
    fill(cervena, fader);
    ellipse(width/2+valence, vamodelYpos+arousal, piy*1.3f, piy*1.3f);
  } 


  stroke(100);
  line(width*0.2f, vamodel.height/2+vamodelYpos+piy*8, width-width*0.2f, vamodel.height/2+vamodelYpos+piy*8);


  // The counter block starts posun below the model's lower edge; every row is offset from that
  // same base.
  float posun = piy*20;
  textAlign(CENTER, CENTER);
  fill(0);
  textSize(piy*2.5f);
  text("Časový přehled", width/2, vamodel.height/2+vamodelYpos+posun-piy*7);
  textSize(piy*1.7f);
  text("(aktualizace každých 5 min.)", width/2, vamodel.height/2 +vamodelYpos+posun-piy*4.5f);
  textAlign(LEFT, CENTER);
  textSize(piy*1.7f);
  fill(ruzova);
  // The rows use emoStateCounter indices 1, 2, 3, 4, 0 and 5 in that order, which matches the
  // category order in that array's declaration.
  text("Pozitivní, excitovaná: " +timeString(emoStateCounter[1]), width*0.1f, vamodel.height/2+vamodelYpos+piy*2+posun);
  fill(zelena);
  text("Pozitivní, deexcitovaná: "+timeString(emoStateCounter[2]), width*0.1f, vamodel.height/2+vamodelYpos+piy*5+posun);
  fill(fialova);
  text("Negativní, deexcitovaná: "+timeString(emoStateCounter[3]), width*0.1f, vamodel.height/2+vamodelYpos+piy*8+posun);
  fill(cervena);
  text("Negativní, excitovaná: "+timeString(emoStateCounter[4]), width*0.1f, vamodel.height/2+vamodelYpos+piy*11+posun);
  fill(100);
  text("Neutrální, neutrální: "+timeString(emoStateCounter[0]), width*0.1f, vamodel.height/2+vamodelYpos+piy*14+posun);
  fill(modra);
  text("Vysoká excitace: "+timeString(emoStateCounter[5]), width*0.1f, vamodel.height/2+vamodelYpos+piy*18+posun);

  imageMode(CENTER);
  image(icoKarusel0, width/2, height-piy*7);
}
}








/**
 * Dispatches on the pageID set during the last frame, so a tap always acts on the screen that was
 * on display.
 */
@Override
public void mouseReleased() {
  if (pageID.equals("karusel")) {


    float endX = mouseX;
    boolean isSwipe = false;

    // A horizontal travel longer than a quarter of the screen width counts as a swipe, and swipes
    // never trigger the buttons. A left swipe in offline mode leaves offline mode and re-arms the
    // tutorial instead of turning the page.
    if (startX - endX > width / 4) {
      isSwipe = true;
      println("Swipe vlevo, karuselPage: " + karuselPage);
      if(offline){
        offline = false;
        tutorialStep =-1;
        tutor =true;
      }else{
      karuselPage = min(karuselPage + 1, 1);  // Max 1
      }
    } else if (endX - startX > width / 4) {
      isSwipe = true;
      println("Swipe vpravo, karuselPage: " + karuselPage);
      karuselPage = max(karuselPage - 1, 0);  // Min 0
    }
    // Taps on the settings page are handled only when the gesture was not a swipe.
    if (!isSwipe&&karuselPage == 1) {
      // Only a request is sent here; toneAllowed changes when the device answers with the same
      // word. Resetting the three notification fields makes displayKarusel run the "request sent"
      // panel from scratch.
      if (SoundButton.MouseIsOver()&&toneAllowed&&!getNotifyRequestSent) { // pokuď stisknu zvuk a byl povolen
       String toSend = "toneoff"; // pošlu požadavek na změnu zvuku
       bt.broadcast(toSend.getBytes());
       getNotifyRequestSent = true;
       notifyPosY = 0;
       notifyPosYMax = 0;
       notifyEntry = true;
      
      } else if (SoundButton.MouseIsOver()&&!toneAllowed&&!getNotifyRequestSent) { //pokud stisknu a není povolen zvuk
         String toSend = "toneon"; // pošlu požadavek na změnu zvuku
         bt.broadcast(toSend.getBytes());
         getNotifyRequestSent = true;
         notifyPosY = 0;
        notifyPosYMax = 0;
        notifyEntry = true;
      }
      
      // The same guard keeps a second command from going out while the first one's notification is
      // still showing.
      if(removeDBButton.MouseIsOver()&&!getNotifyRequestSent){ //stiskl jsem aby se smazaly záznamy
        String toSend = "remove"; // pošlu požadavek na smazání záznamů
        bt.broadcast(toSend.getBytes());
        getNotifyRequestSent = true;
        notifyPosY = 0;
        notifyPosYMax = 0;
        notifyEntry = true;
                
      }
      
       // The hit box is the middle half of the width, between piy*15 and piy*10 above the bottom,
       // which covers the underlined heading drawn by settingsPage.
       if (mouseX>width/2-width/4&&mouseX<width/2+width/4&&mouseY>height-piy*15&&mouseY<height-piy*10) {

    link("https://www.plantlab.example/elektrofytograf/");
  }
      
      
    }
    
    
  } else if (pageID.equals("connect")) {



    // Starting is blocked while an attempt is already running; runApp takes over from here and
    // uses searchMillis for its timeout.
    if (connectButton.MouseIsOver() && connecting == false) {
      connecting = true; 
      searchMillis = millis(); 
      animationCounter = 0;
    }
    
    
    // runApp switches to the carousel on the next frame.
    if (offlineButton.MouseIsOver()) {
      offline = true;
    }
  } else if (pageID.equals("pairing")) {

    // Each tap moves the walkthrough from phase 0 to 1 to 2. In phase 2 each tap opens the
    // Bluetooth settings again. Phase 3 is reached only by detection, and a tap there finishes
    // activation for this session. The stored 'data' flag was already written when phase 3 was
    // reached.
    if (nextButton.MouseIsOver()) {
      if(BTpairingPhase==0){
           BTpairingPhase=1;
       
      }else if(BTpairingPhase==1){
           BTpairingPhase=2;
      }else if(BTpairingPhase==2){
        requestPairing();
      }else if(BTpairingPhase==3){
      
      isActivated = true;
      pageID="";
      } 
      
     
    }
  } else {

    // pageID stays empty until draw reaches the app, so this branch serves the two permission
    // screens, and each button acts only while its own screen is showing.
    if (permissionButton.MouseIsOver()&&permissionScreen) {
      requestPermissions();  // Požádej o všechna potřebná oprávnění
      permissionScreen = false;
      buttonMillis = millis();
      
    } else if (deniedPermissionsScreen&&retryButton.MouseIsOver()) {
      requestPermissions();  // Pokud je zamítnutí, nech uživatele znovu zkusit
      deniedPermissionsScreen = false;
      buttonMillis = millis();
      
    }
  }
}


@Override
public void mousePressed() {
  // Recorded on touch-down so mouseReleased can measure the swipe distance.
  startX = mouseX;
  startY = mouseY;
}

/**
 * Shows the intro text, update notices and the two tiles while idle, and a progress animation
 * while waitForConnection is true.
 */
public void displayBTconnect() {
  imageMode(CENTER);
  image(logo, width/2, height/4); 
  fill(0xFF0A945E);
  textAlign(CENTER, CENTER);
  textSize(piy*3);
  text("Připojit se\nk fytografu", width/2, height/4-logo.height/2-piy*5);
  fill(100);
  textAlign(CENTER, CENTER);
  textSize(piy*2);
  if (!waitForConnection) {
    String textToWrap = "Můžete se připojit ke svému elektrofytografu nebo zůstat nepřipojeni a\u00a0prohlédnout záznamy.";
    float lastYpos = textWrap(textToWrap, width/2, height/4+logo.height/2+piy*3, width*0.8f);
    textSize(piy*1.7f);
    fill(160);
    // Notices are placed in rows piy*2 apart, starting piy*10 below the wrapped intro.
    for(int i =0;i<aktualizace.length;i++){
   if(aktualizace[i].length()>1){
   text(aktualizace[i] , width/2, piy*10+lastYpos+i*piy*2);
     }
   }
    
    offlineButton.Draw();
  connectButton.Draw();
  } else {
    String textToWrap = "Pokouším se o připojení...\nProsím vyčkejte...";
    textWrap(textToWrap, width/2, height/4+logo.height/2+piy*3, width*0.8f);
     imageMode(CENTER);
  image(fivedots, width/2, height-height/3);

  // Every 700 ms the counter moves through 0 to 5, and a white rectangle covers that many fifths
  // of the dots image from its right edge. Its negative width makes it extend leftward. For
  // example, with a 100-pixel image and counter 3, 60 pixels are covered and two dots remain
  // visible.
  if (animationMillis +700 < millis()) {
  animationMillis = millis();
  int jednotka = parseInt(fivedots.width / 5.f);
    animationCounter = (animationCounter + 1) % 6;
    lengthOfRect = animationCounter * jednotka;
  }
  
  noStroke();
  fill(255);
  rect(width/2+fivedots.width/2, height-height/3-fivedots.height/2, -lengthOfRect, fivedots.height);
  }
  

}

/**
 * Draws the text and image for the current phase, then the continue button. In phase 2 it also
 * polls for a paired device each frame.
 */
public void displayBTpairing(){
  imageMode(CENTER);
  image(logo, width/2, height/4); 
  if(BTpairingPhase==0){
  fill(0xFF0A945E);
  textAlign(CENTER, CENTER);
  textSize(piy*3);
  text("Výborně!\nNež provedeme párování\nbluetooth", width/2, height/4-logo.height/2-piy*5);
  fill(100);
  textAlign(CENTER, CENTER);
  textSize(piy*2);
  String textToWrap = "Nejprve připněte elektrody vašeho elektrofytografu k\u00a0listům rostliny. Kolíčky připněte tak, aby byly elektrody v\u00a0přímém kontaktu s\u00a0žílou na spodní straně listu.";
  float lastYpos = textWrap(textToWrap, width/2, height/4+logo.height/2+piy*3, width*0.8f);
  
  imageMode(CENTER);
  image(electrodes, width/2,piy*4+lastYpos+electrodes.height/2);
  }else if (BTpairingPhase==1){
  fill(0xFF0A945E);
  textAlign(CENTER, CENTER);
  textSize(piy*3);
  text("Dále,\nnež provedeme párování\nbluetooth", width/2, height/4-logo.height/2-piy*5);
  fill(100);
  textAlign(CENTER, CENTER);
  textSize(piy*2);
  String textToWrap = "Nyní připoje k\u00a0vašemu elektrofytografu napájení 5V prostředníctvím USB-C kabelu (není přiložen). Je důležité zvolit kvalitní a\u00a0stabilní zdroj.";
  float lastYpos = textWrap(textToWrap, width/2, height/4+logo.height/2+piy*3, width*0.8f);
  
  imageMode(CENTER);
  // Positioned using electrodes' height, which equals usbPow's because both were resized to
  // piy*25.
  image(usbPow, width/2,piy*4+lastYpos+electrodes.height/2);
  }else if (BTpairingPhase==2){
    fill(0xFF0A945E);
  textAlign(CENTER, CENTER);
  textSize(piy*3);
  text("Výborně,\n nyní provedeme párování\nbluetooth", width/2, height/4-logo.height/2-piy*5);
  fill(100);
  textAlign(CENTER, CENTER);
  textSize(piy*2);
  String textToWrap = "Aplikace nyní otevře rozhraní pro práci s\u00a0bluetooth zařízeními.";
  float lastYpos = textWrap(textToWrap, width/2, height/4+logo.height/2+piy*3, width*0.8f);
  textSize(piy*1.7f);
  textToWrap = "Po kliknutí na tlačítko níže zvolte 'spárovat nové zařízení' a\u00a0vyčkejte, až telefon vyhledá zařízení s\u00a0názvem 'Fytograf.'\n\nZvolte zařízení a\u00a0potvrďte párování.";
  textWrap(textToWrap, width/2, piy*12+lastYpos,width*0.8f);
  
  // Once a paired "Fytograf" device is found, the walkthrough jumps to phase 3 and stores data =
  // 1, so later launches go straight to the app.
  checkPairedDevices(); //otestuje zda jsou spárovaná zařízení
  if(isBTpaired){ //jsou spárována
  BTpairingPhase=3; //přeskočím na 3
  
  String updateSql = "UPDATE hlavnidata SET `data` = 1 WHERE `id` = 'apdb'";
      if (!db.execute(updateSql)) {
        println("Chyba při aktualizaci záznamu");
      } else {
        println("Záznam byl úspěšně aktualizován.");
      }
  
  } 
  
  }else if (BTpairingPhase==3){
    fill(0xFF0A945E);
  textAlign(CENTER, CENTER);
  textSize(piy*3);
  text("Skvělá práce,\nvše je nastaveno.", width/2, height/4-logo.height/2-piy*5);
  fill(100);
  textAlign(CENTER, CENTER);
  textSize(piy*2);
  String textToWrap = "Výborně.\n\n";
  float lastYpos = textWrap(textToWrap, width/2, height/4+logo.height/2+piy*3, width*0.8f);
  textSize(piy*1.7f);
  textToWrap = "V tuto chvíli je vše nastaveno a\u00a0můžete se pustit do dobrodružství poznávání rostlinných emocí.";
  lastYpos = textWrap(textToWrap, width/2, piy*4+lastYpos,width*0.8f);
  
  imageMode(CENTER);
  image(kyticka, width/2,piy*4+lastYpos+electrodes.height/2);
  }
  
  
  // The button is recreated each frame so its label matches the phase and its rectangle matches
  // what mouseReleased tests.
  if(BTpairingPhase==3){
    nextButton = new Button("Hotovo", height-piy*12);
  }else{
    nextButton = new Button("Pokračovat", height-piy*12);
  }
  nextButton.Draw();
   
}

/**
 * Checks the message against each known form in turn. The counter and tone handlers write the new
 * state to the 'apdb' row straight away, so it is there on the next launch. splitTokens drops
 * empty fields, so consecutive commas do not add tokens.
 */
public void bluetoothReact(){
  String[] splitedInput = splitTokens(receivedText, ",");
  // A "5678" message is read as "5678,valence,arousal,colour", for example "5678,12.5,-3,2", and
  // is used only with at least four comma-separated fields.
  if(receivedText.startsWith("5678") && splitedInput.length > 3){
    
    valenceInput = parseFloat(splitedInput[1]);
    arousalInput = parseFloat(splitedInput[2]);
    currentCollor = parseInt(splitedInput[3]);
    
    println("došla VA data: "+valenceInput+" "+arousalInput+" "+currentCollor);
  }
  
  
   // An "8765" message carries the six counters in the same order as Q0 to Q5, for example
   // "8765,60,0,300,0,0,5". It is used only with seven tokens. The counters are stored in the
   // single 'apdb' row so they survive a restart.
   if(receivedText.startsWith("8765") && splitedInput.length > 6){
   removedData = false;
    emoStateCounter[0] = parseInt(splitedInput[1]);
    emoStateCounter[1] = parseInt(splitedInput[2]);
    emoStateCounter[2] = parseInt(splitedInput[3]);
    emoStateCounter[3] = parseInt(splitedInput[4]);
    emoStateCounter[4] = parseInt(splitedInput[5]);
    emoStateCounter[5] = parseInt(splitedInput[6]);
    
    // The counters are ints parsed from the message and are put into the SQL text as numbers.
    String updateSql ="UPDATE hlavnidata SET `Q0` = "+emoStateCounter[0]+", `Q1` = "+emoStateCounter[1]+", `Q2` = "+emoStateCounter[2]+", `Q3` = "+emoStateCounter[3]+", `Q4` = "+emoStateCounter[4]+", `Q5` = "+emoStateCounter[5]+"  WHERE `id` = 'apdb'"; 

      if (!db.execute(updateSql)) {
        println("Chyba při aktualizaci záznamu");
      } else {
        println("Záznam byl úspěšně aktualizován.");
      };   
  }
  
  // The device confirms a tone change with the same word the app sent, and only this confirmation
  // updates the flag and the database.
  if(receivedText.equals("toneon")){
    toneAllowed = true;
    
      String updateSql = "UPDATE hlavnidata SET `toneon` = 1 WHERE `id` = 'apdb'";
      if (!db.execute(updateSql)) {
        println("Chyba při aktualizaci záznamu");
      } else {
        println("Záznam byl úspěšně aktualizován.");
      }
  }
  
   if(receivedText.equals("toneoff")){
    toneAllowed = false;
    
      String updateSql = "UPDATE hlavnidata SET `toneon` = 0 WHERE `id` = 'apdb'";
      if (!db.execute(updateSql)) {
        println("Chyba při aktualizaci záznamu");
      } else {
        println("Záznam byl úspěšně aktualizován.");
      }
  }
  
  
  // Zeroes the counters in memory and in the database, and sets removedData so the settings page
  // shows the restart notice.
  if(receivedText.equals("remove")){
    removedData = true;
    
     emoStateCounter[0] = 0;
     emoStateCounter[1] = 0;
     emoStateCounter[2] = 0;
     emoStateCounter[3] = 0;
     emoStateCounter[4] = 0;
     emoStateCounter[5] = 0;
    
   String updateSql ="UPDATE hlavnidata SET `Q0` = "+emoStateCounter[0]+", `Q1` = "+emoStateCounter[1]+", `Q2` = "+emoStateCounter[2]+", `Q3` = "+emoStateCounter[3]+", `Q4` = "+emoStateCounter[4]+", `Q5` = "+emoStateCounter[5]+"  WHERE `id` = 'apdb'"; 

      if (!db.execute(updateSql)) {
        println("Chyba při aktualizaci záznamu");
      } else {
        println("Záznam byl úspěšně aktualizován.");
      };   
  }
}



/**
 * Full-width action bar: 10% margin on each side, 80% of the width and piy*7 tall, with only the
 * top y given by the caller.
 */
class Button {

  String label = "";
  float x, y, w, h;

  Button(String labelB, float ypos) {
    label = labelB;
    x = width*0.1f;
    y = ypos;
    w = width*0.8f;
    h = piy*7;
  }

  public void Draw() {

    fill(0xFF0A945E);
    noStroke();
    rect(x, y, w, h, 5);
    textAlign(CENTER, CENTER);
    fill(220);
    // The label is a third of the bar height tall and is centred in the bar.
    textSize(h/3);
    text(label, x+w/2, y+h/2);
  }




  /**
   * Strict comparisons, so a touch exactly on the border does not count.
   */
  public boolean MouseIsOver() {
    return mouseX > x && mouseX < x+w && mouseY > y && mouseY < y+h;
  }
}


/**
 * Square tile with an icon in its upper quarter and a one- or two-line label near the bottom;
 * colours are passed as grey levels or colour ints.
 */
class ClassDlazdiceButton {
  int x, y, w, h;
  int colorButton;
  int textColor;
  float texSize;
  PImage icon;
  String textOnButton;
  ClassDlazdiceButton(String textOnButton, PImage icon, int x, int y, int w, int h, int colorButton, int textColor, float texSize) {
    this.textOnButton = textOnButton;
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    this.icon = icon;
    this.colorButton = colorButton;
    this.textColor = textColor;
    this.texSize = texSize;
  }

  public void Draw() {
    noStroke();
    fill(colorButton);

    rect(x, y, w, h, h/10);

    imageMode(CENTER);
    image(icon, x+w/2, y+h/4);
    // If the label has a second line and the first line is all capitals, the first line is drawn
    // in green and the second in textColor, piy*2 lower.
    String[] splitText = splitTokens(textOnButton, "\n");


    // Nastavení barvy textu a velikosti
    boolean isFirstWordHighlighted = isAllUpperCase(splitText[0]);
    textAlign(CENTER, CENTER);

    if (isFirstWordHighlighted && splitText.length > 1) {
      // Vykreslení prvního slova zvýrazněnou barvou
      textSize(texSize);
      fill(0xFF0A945E);
      text(splitText[0], x+w/2, (y+h-h/3 ));  // Vykresli první řádek (první slovo) zvýrazněně

      // Vykreslení zbytku textu (zbytek slov) jinou barvou
      fill(textColor);
      text(splitText[1], x+w/2, (y+h-h/3 )+piy*2);  // Vykresli zbytek textu pod prvním slovem
    } else {
      textSize(texSize);
      fill(textColor);
      text(textOnButton, x+w/2, y+h-h/3 );
    }
  }




  public boolean MouseIsOver() {
    return mouseX > x && mouseX < x+w && mouseY > y && mouseY < y+h;
  }
}

/**
 * Draws the title, both arrows and the hand at handX, then advances the animation. The title is
 * set only for steps up to 2, which covers every step while the tutorial runs.
 */
public void drawTutorial(){
  if(tutorialStep<=2){
    titleText = "Procházení stránek";
  }
  
  textSize(piy*2);
  textAlign(CENTER);
  fill(zelena);
  text(titleText, width/2, height/2+arrowLeft.width);
  imageMode(CENTER);
  image(arrowLeft, width/2-arrowLeft.width, height/2);
  image(arrowRight, width/2+arrowLeft.width, height/2);
  image(icoHand, handX, height/2);
  updateHandPosition();
  
}

// Logika pohybu ruky mezi kroky
public void updateHandPosition() {
  // stepStartTime starts at 0, so the first call finds a large elapsed time and moves straight
  // from -1 to step 0. Steps 0, 1 and 2 then last about stepDuration each. Once the step passes 2,
  // tutor is cleared and mainPage shows normal content.
  int elapsedTime = millis() - stepStartTime;

  if (elapsedTime > stepDuration) {
    tutorialStep++;
    stepStartTime = millis();  // Resetování času pro další krok
    
    if (tutorialStep > 2) {
      tutor = false;
      return;
    }
  }

  // Logika pohybu ruky
  switch (tutorialStep) {
    case 0:
      // Each frame, lerp with 0.05 moves the hand 5% of the way toward its target, so it eases in
      // and never quite gets there.
      handX = lerp(handX, width/2+piy+arrowRight.width, 0.05f); // Pohyb vpravo
      break;
    case 1:
      handX = lerp(handX, width/2+piy-arrowLeft.width, 0.05f); // Pohyb vlevo
      break;
    case 2:
      handX = lerp(handX, width/2+piy, 0.05f); // Návrat na střed
      break;
  }
}




 /**
  * Runs before setup and makes the sketch fill the whole screen.
  */
 @Override
   public void settings() {  fullScreen();  }

  /**
   * Desktop entry point that passes the sketch name plus any arguments to PApplet.main.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "Fytograf" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}

/*
 * Records a GPS track either for a web server or as a local HTML map page, and announces progress
 * by speech. Locations arrive in onLocationChanged, which sums distance and climb and marks each
 * whole kilometre. Depending on the mode chosen before Start, it appends points to an OpenLayers
 * script being written to a file, or queues entries in puff1 and puff2. The Senden thread takes
 * entries from the head of those Vectors, one per second, posts them to servlets and uploads
 * captured photos or videos. onClick drives start, pause, manual points, capture and Quit, which
 * either closes the page or waits on the queue before Ende exits.
 */
package zenrolia.geotrac;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

/**
 * Acts as its own location, click and seek bar listener, so every update request and button
 * reports here. All recording state lives in the fields below and is changed on the UI thread,
 * except the two queues that the sender thread drains.
 */
public class MainActivity extends Activity
        implements LocationListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private LocationManager locationManager;
    private String provider;
    EditText ed_track;
    /**
     * The radio buttons are not grouped, so each click handler unchecks its siblings by hand.
     */
    private RadioButton rb_s1, rb_s3, rb_s5, rb_s10, rb_s30, rb_www, rb_file, rb_auto, rb_man,rb_anzl, rb_anzm;
    private TextView tv_latlonalt, tv_speed, tv_time, tv_tosend,recto;
    private Button bu_rec,bu_pause, bu_recpos, bu_quit, bu_foto, bu_video;
    private SeekBar volcontrol;
    private AudioManager am;
    Thread  sendthread;
    TextToSpeech mTts;
    Context appcontext;
    FileWriter fwr;

    volatile String vtracknr = "0";
    String vmarker = "", vtrackname = "xyz", vfotolinks = "";
    /**
     * Boxed so that lat stays null until the first location arrives; Pause, the manual point, Quit
     * and the capture result test it before queuing. sum_alti adds only rises in altitude, across
     * all segments.
     */
    Double  lat, lon, alti, old_lat, old_lon, old_alti = 0.0, sum_alti = 0.0;
    /**
     * Output buffer for Location.distanceBetween, which puts the distance in metres into element
     * 0.
     */
    float[] neudist = new float[1];
    /**
     * speed and max_speed are in m/s as the provider reports them. vdist is the kilometres of the
     * current segment since the last Start; sumdist is the kilometres of finished segments, added
     * at Pause or Quit.
     */
    float speed, acc, vdist = 0.0f , max_speed = 0.0f, sumdist = 0.0f;
    /**
     * Times are milliseconds taken from location timestamps: time is the latest, anfzeit the start
     * of the current segment, zwizeit the start of the current kilometre lap, pausezeit the length
     * of the segment ended by Pause, and geszeit the sum of finished segments.
     */
    long time, anfzeit = 0, zwizeit = 0, pausezeit = 0, geszeit = 0;
    /**
     * record is 1 between Start and Pause or the end marker. vkm is the whole kilometres announced
     * so far in this segment. fotonr numbers photos and videos together and rises on every capture
     * press, whether or not a capture is taken.
     */
    int record = 0, seconds, minutes, hours, vkm, fotonr=0, maxvol=0;
    /**
     * Counts locations since the last Start press, so the value 1 marks a segment's first point.
     */
    int loc_zaehl = 0;
    /**
     * anfang stays true until the first segment's first point has opened the file or queued the
     * track start, so segments after a Pause add neither again. auto chooses between recording
     * every location and recording only points marked by hand.
     */
    boolean anfang = true, auto = true;
    /**
     * 1 sends to the server and 0 writes a local file; the mode radios set it and Start locks
     * them.
     */
    static int record_to = 1;
    /**
     * Sent with the track start as parameter anz; the two display radios set it to "l" or "m".
     */
    String anzeige = "l";

    /**
     * puff1 holds track start entries of five strings (lat, lon, start label, track name, display
     * mode). puff2 holds point entries of four strings (lat, lon, marker text, media type). Both
     * go to Senden, which removes from index 0 only after a send succeeds.
     */
    Vector<ArrayList<String>> puff1 = new Vector<ArrayList<String>>();
    Vector<ArrayList<String>> puff2 = new Vector<ArrayList<String>>();
    ArrayList<ArrayList<String>> puff3 = new ArrayList<ArrayList<String>>();
    /**
     * Each point gets a fresh list before it is filled, because the list itself is stored in
     * puff2; refilling the same list would change entries still waiting to be sent.
     */
    ArrayList<String> vorpuffer = new ArrayList<String>();

    String markers = "\n";

    /**
     * dfd labels the start marker as day.month.year | hour:minute:second; df2 shows a pace
     * duration in milliseconds as minutes:seconds.
     */
    SimpleDateFormat dfd = new SimpleDateFormat("dd.MM.yyyy | HH:mm:ss");
    SimpleDateFormat df2 = new SimpleDateFormat("mm:ss");
    SimpleDateFormat df3 = new SimpleDateFormat("hh:mm:ss");

    /**
     * fotofilename is the file the camera or video app writes to, and vtyp is the media type
     * attached to queued points and to the upload. vpoints builds the JavaScript array of [lon,
     * lat] pairs for the local page; it opens as "[ " and is closed at Quit.
     */
    String fotofilename = "", vtyp="", vfiledir = "", vpoints = "[ ";
    /**
     * Folder under Downloads named after the title, which holds the HTML page and the copied
     * photos.
     */
    static String vsavefiledir = "";   //aufnahme Lokal

    File recfile;
    /**
     * Wires every view to this listener and sets the defaults the radios show (5 s interval,
     * server, automatic, display l). It then starts speech, location updates and mockService with
     * its start action; nothing is recorded until Start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appcontext = this.getApplicationContext();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);

        ed_track = findViewById(R.id.track_nr);
        ed_track.setHint("Titel der Aktion eingeben");

        bu_rec = findViewById(R.id.rec_but);
        bu_rec.setEnabled(true);
        bu_rec.setOnClickListener(this);

        bu_pause = findViewById(R.id.pause_but);
        bu_pause.setEnabled(false);
        bu_pause.setOnClickListener(this);

        bu_recpos = findViewById(R.id.recpos_but);
        bu_recpos.setEnabled(false);
        bu_recpos.setOnClickListener(this);

        bu_quit = findViewById(R.id.quit_button);
        bu_quit.setEnabled(true);
        bu_quit.setOnClickListener(this);

        bu_foto = findViewById(R.id.foto_button);
        bu_foto.setEnabled(true);
        bu_foto.setOnClickListener(this);

        bu_video = findViewById(R.id.video_button);
        bu_video.setEnabled(true);
        bu_video.setOnClickListener(this);

        tv_latlonalt = findViewById(R.id.my_latlonalt);
        tv_latlonalt.setText("lat | lon | alt");

        tv_speed = findViewById(R.id.my_speed);
        tv_speed.setText("km/h | min/km | max.kmh ");

        tv_time = findViewById(R.id.my_time);
        tv_time.setText("Zeit | Strecke");

        tv_tosend = findViewById(R.id.my_tosend);
        tv_tosend.setText("noch zu senden");

        rb_s1 = findViewById(R.id.rb_s1);
        rb_s1.setOnClickListener(this);
        rb_s1.setChecked(false);

        rb_s3 = findViewById(R.id.rb_s3);
        rb_s3.setOnClickListener(this);
        rb_s3.setChecked(true);

        rb_s5 = findViewById(R.id.rb_s5);
        rb_s5.setOnClickListener(this);
        rb_s5.setChecked(false);

        rb_s10 = findViewById(R.id.rb_s10);
        rb_s10.setOnClickListener(this);
        rb_s10.setChecked(false);

        rb_s30 = findViewById(R.id.rb_s30);
        rb_s30.setOnClickListener(this);
        rb_s30.setChecked(false);

        rb_www = findViewById(R.id.rec_www);
        rb_www.setOnClickListener(this);
        rb_www.setChecked(true);

        rb_file = findViewById(R.id.rec_file);
        rb_file.setOnClickListener(this);
        rb_file.setChecked(false);

        rb_auto = findViewById(R.id.rec_auto);
        rb_auto.setOnClickListener(this);
        rb_auto.setChecked(true);

        rb_man = findViewById(R.id.rec_man);
        rb_man.setOnClickListener(this);
        rb_man.setChecked(false);

        rb_anzl = findViewById(R.id.anz_l);
        rb_anzl.setOnClickListener(this);
        rb_anzl.setChecked(true);

        rb_anzm = findViewById(R.id.anz_m);
        rb_anzm.setOnClickListener(this);
        rb_anzm.setChecked(false);

        recto = findViewById(R.id.record_to);
        // Only a label in server mode; choosing file mode replaces it with the page path, which
        // the first location after Start opens.
        recto.setText("http://www.geotrac-server.example/geotrac");


        volcontrol = findViewById(R.id.vol_control);
        volcontrol.setOnSeekBarChangeListener(this);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Kept for the seek bar, which maps its 0–100 range onto these volume steps.
        maxvol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Initialisation completes asynchronously in onInit, which sets UK English and logs if the
        // language data are missing or the engine failed to start.
        mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                if (status == TextToSpeech.SUCCESS) {
                    int result = mTts.setLanguage(Locale.UK);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error", "This Language is not supported");
                    }
                } else
                    Log.e("error", "Initilization Failed!");
            }
        });

        // App-specific pictures folder where captures are saved as geotrac_<n>.<type>; Senden gets
        // the same path so it can find them for upload.
        vfiledir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();

        // Shows the current music volume as a percent of the maximum; for example, volume 7 of 15
        // gives 700 / 15 = 46.
        volcontrol.setProgress((am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Die Provider Informationen prüfen
        Criteria criteria = new Criteria();
        provider = locationManager.getBestProvider(criteria, false);
        // Permissions and set provider
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Fixes every 5 s with no minimum distance, matching rb_s3, which is checked by
            // default. Without the permission no updates are requested here; the request below
            // asks for it with request code 1, and onRequestPermissionsResult requests them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000, 0, this);

        }
        else{
            // Request code 1; the result handler does not check the code and requests updates as
            // soon as fine location is granted.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        }

        // The same service is stopped with the stop action in Ende.
        Intent i=new Intent(MainActivity.this, mockService.class);
        i.setAction("ACTION_START_FOREGROUND_SERVICE");
        startService(i);

    }

    /**
     * grantResults is not read; only the current fine-location grant decides whether updates
     * start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once onCreate's request is granted, fixes come every 5 s as they would have from there.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000, 0, this);
        }
    }

    /**
     * Sender thread: each pass posts at most one track start and one point from the shared queues,
     * then sleeps for a second.
     */
    class Senden extends Thread {     // Klasse zum Senden der Koordinaten und der Marker  Puffer mit Marker
        /**
         * These fields are separate from the activity's fields of the same names. vtracknr is set
         * only from the track servlet's reply here, and vtyp and vfotonr from the point being
         * sent; dateiinsarchiv reads all three.
         */
        public String vfotonr, vtracknr, vtyp;
        Vector<ArrayList<String>> puffer1, puffer2;
        public String vfiledir;

        /**
         * Keeps the very Vector objects the activity fills, so entries added on the UI thread are
         * seen here. Vector's methods are synchronized, and only this thread removes entries.
         */
        public Senden(Vector<ArrayList<String>> puffer1,Vector<ArrayList<String>> puffer2, String vfiledir) {
            super();
            this.puffer1=puffer1;
            this.puffer2=puffer2;
            this.vfiledir=vfiledir;
        }

        public void run() {

            // There is no exit condition: the loop runs until the process ends, and every failure
            // is printed and retried on the next pass.
            while(true) {
                try {

                    URL url = new URL("https://www.geotrac-server.example/geotrac/GeoDataServ");
                    Properties args = new Properties();
                    // Tracks

                    if (puffer1.size() > 0 ) {     //GeoTrackServlet  nur ein Aktion
                        // The start record goes first in each pass, so points queued with the
                        // first location are sent only after the server has returned a track
                        // number. If this post throws, the catch skips the point as well until the
                        // start record succeeds.
                        URL trackurl = new URL("https://www.geotrac-server.example/geotrac/GeoTrackServ");
                        Properties trackargs = new Properties();
                        // Indexes follow the list built for puff1 in onLocationChanged: 0 lat, 1
                        // lon, 2 start label, 3 track name, 4 display mode.
                        trackargs.put("breite", puffer1.get(0).get(0));
                        trackargs.put("laenge", puffer1.get(0).get(1));
                        trackargs.put("zeit", puffer1.get(0).get(2));
                        trackargs.put("name", puffer1.get(0).get(3));
                        trackargs.put("anz", puffer1.get(0).get(4));

                        ServletMessage message = new ServletMessage(trackurl);
                        InputStream msg = message.sendMessage(trackargs);
                        BufferedReader br = new BufferedReader(new InputStreamReader(msg, "UTF-8"));
                        // The first line of the reply becomes the track_id of every later point
                        // and upload.
                        vtracknr = br.readLine();
                        br.close();
                        System.out.println("tracknr: " + vtracknr);
                        // Removed only after the reply has been read, so a failed post leaves the
                        // entry to be sent again.
                        puffer1.remove(0);
                    }


                    // One point per pass means that a backlog of, say, 120 points takes at least
                    // two minutes to drain.
                    if (puffer2.size() > 0) {  //Senden
                        args.put("breite", puffer2.get(0).get(0));
                        args.put("laenge", puffer2.get(0).get(1));
                        String vmarker = puffer2.get(0).get(2);
                        vtyp = puffer2.get(0).get(3);
                        args.put("typ", vtyp);
                        args.put("marker", vmarker);
                        args.put("track_id", vtracknr);

                        ServletMessage message = new ServletMessage(url);
                        InputStream msg = message.sendMessage(args);
                        BufferedReader br = new BufferedReader(new InputStreamReader(msg, "UTF-8"));
                        String vrueck = br.readLine();
                        br.close();

                        System.out.println(vrueck);
                        if (vmarker.length()>0) {    //nur wenn Daten
                            if (vmarker.startsWith("Foto")){
                                // The marker is "Foto Nr. " plus the number, nine characters
                                // before the digits. So "Foto Nr. 12" gives 12 and the file
                                // geotrac_12 with the point's own type, jpg or mp4.
                                vfotonr = vmarker.substring(9, vmarker.length());
                                // The entry is not removed here; dateiinsarchiv removes it after
                                // both uploads succeed, and otherwise the point and the upload are
                                // repeated on the next pass.
                                dateiinsarchiv(vfiledir + "/geotrac_" + vfotonr  + "." + vtyp);

                            }
                            else{
                                puffer2.remove(0);
                            }
                        }
                        else{
                            puffer2.remove(0);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Sleeps one second after every pass, whether anything was sent, nothing was
                // queued or a send failed.
                try{this.sleep(1000L);}catch (Exception e){}
            }
        }
        /**
         * Uploads one captured file in two posts. The raw bytes go to the temp servlet, whose
         * first reply line names the stored file; then that name goes with the track number, type
         * and number to the save servlet. A null path skips the first post and sends an empty
         * name.
         */
        void dateiinsarchiv(String file){
            try {
                String dat_nam;
                if (file != null) {
                    FileInputStream in = new FileInputStream(file);
                    // Set the appropriate HTTP parameters.
                    URL url = new URL("https://www.geotrac-server.example/geotrac/GeoTrackFotoTempServ");
                    URLConnection conn = url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    // Streams the file in 1 KB chunks, so a video is never held whole in memory.
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = -1;
                    // Read the file as bytes
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                    out.close();
                    // Reading the reply completes the first request and yields the server-side
                    // name.
                    BufferedReader inn = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    dat_nam = inn.readLine();
                    inn.close();
                    in.close();
                }
                else {
                    dat_nam = "";
                }
                Properties args = new Properties();
                args.put("track_id", vtracknr);
                args.put("datnam", dat_nam);
                args.put("typ", vtyp);
                args.put("nr", vfotonr);

                URL url = new URL("https://www.geotrac-server.example/geotrac/GeoTrackFotoSaveServ");
                ServletMessage message = new ServletMessage(url);
                InputStream msg = message.sendMessage(args);
                BufferedReader buff = new BufferedReader(new InputStreamReader(msg, "UTF-8"));
                String antwort = buff.readLine();
                Log.e("GeoTrackFotoSaveServ : ", antwort);
                System.out.println(antwort);
                buff.close();

                // Reached only if both posts succeeded; any exception above leaves the photo point
                // at the head of puff2.
                puffer2.remove(0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called for each location from the GPS provider. The display is updated for every location,
     * but distance, lap timing, the file and the queues change only while record is 1.
     */
    @Override
    public void onLocationChanged (Location loc){
            ArrayList <String> list = new ArrayList<String>();
            // A new list for every location, since the previous one may already sit in puff2.
            vorpuffer = new ArrayList<String>();

            lat = loc.getLatitude();
            lon = loc.getLongitude();
            alti = loc.getAltitude();
            acc = loc.getAccuracy();
            speed = loc.getSpeed();  //speed in m/sec
            time = loc.getTime();

            Log.e("latitude", ""+lat);

            if (speed > max_speed) max_speed = speed;

            //Sekunden, die verstrichen sind

            seconds=(int)(time-zwizeit)/1000;
            // The lap time since zwizeit is split into parts. For example, a difference of 3 725
            // 000 ms is 3725 s, giving hours 1, minutes (3725 − 3600) / 60 = 2 and seconds 3725 −
            // 3600 − 120 = 5.
            hours = seconds / 3600;
            minutes = (int)((time-zwizeit)/1000 - hours * 3600) / 60;
            seconds = (int)(time-zwizeit)/1000 - hours * 3600 - minutes * 60;
            String zub = ""+minutes+":";
            if(seconds <10) zub = zub + "0";
            zub = zub + seconds;


            if (record == 1) {  // Start gedrückt
                loc_zaehl++;
                // Erster Punkt --------------------------------------------------------------
                if (loc_zaehl == 1) {       //nur einmal nach dem Start einer neuen Tour gruessen
                    // Re-syncs the slider with the current volume before the spoken announcement.
                    volcontrol.setProgress((am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    String text = "recording started";
                    mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    // Every Start, including one after Pause, resets the segment. Lap and segment
                    // clocks take this location's time, and distance and the kilometre count
                    // restart from zero, so the totals depend on Pause having added the previous
                    // segment.
                    zwizeit = time;
                    anfzeit = time;
                    vdist = 0.0f ;
                    vkm = 0;
                    // The previous position becomes this location, so the first distance step
                    // below adds 0.
                    old_lat = lat;
                    old_lon = lon;
                    old_alti = alti;
                    // Runs only on the very first Start of the run; later Starts continue the same
                    // page or track.
                    if (anfang) {
                        if (record_to == 0) { // nur wenn lokal gespeichert wird  -------------------
                            try {
                                // The path was set by the file radio. The writer stays open across
                                // segments and is closed at Quit.
                                recfile = new File(recto.getText().toString());
                                fwr = new FileWriter(recfile);
                                // Writes the page head and opens the map script, which stays open
                                // so markers can be appended as they happen; Quit adds the layers
                                // and closes it.
                                fwr.write("<!DOCTYPE html><html>\n  <head>\n");
                                fwr.write(" <meta name='viewport' content='initial-scale=1.0, user-scalable=no'>\n");
                                fwr.write("  <meta charset='utf-8'>\n");
                                fwr.write("   <script src='https://cdn.jsdelivr.net/gh/openlayers/openlayers.github.io@main/dist/en/v7.0.0/legacy/ol.js'></script>\n");
                                fwr.write(" <link rel='stylesheet' href='https://cdn.jsdelivr.net/gh/openlayers/openlayers.github.io@main/dist/en/v7.0.0/legacy/ol.css'\n");
                                fwr.write("  </head>\n");
                                fwr.write("  <body>\n");
                                fwr.write("  <h4>" + vtrackname + "</h4>");
                                fwr.write("  <div id='map' class='map'  style='width: 90%; height: 700px;'> </div>\n");
                                fwr.write("  <script type='text/javascript'>\n");
                                fwr.write("     var zoom=15;\n");
                                // Centres the map on the first location; fromLonLat takes
                                // longitude before latitude.
                                fwr.write("     var map = new ol.Map({ target: 'map', layers: [new ol.layer.Tile({source: new ol.source.OSM()})], view: new ol.View({center: ol.proj.fromLonLat([" + lon + "," + lat + "]),zoom: zoom}) }); \n");
                                fwr.write("     var  marker_red = new ol.style.Style({ image: new ol.style.Circle({ radius: 10, stroke: new ol.style.Stroke({color:'black'}),fill: new ol.style.Fill({color:'red'}) }), });  \n");
                                fwr.write("     var  marker_blue = new ol.style.Style({ image: new ol.style.Circle({ radius: 10, stroke: new ol.style.Stroke({color:'black'}),fill: new ol.style.Fill({color:'blue'}) }), });  \n");
                                fwr.write("     var  marker_green = new ol.style.Style({ image: new ol.style.Circle({ radius: 10, stroke: new ol.style.Stroke({color:'black'}),fill: new ol.style.Fill({color:'green'}) }), });  \n");
                                fwr.write("     var  marker_yellow = new ol.style.Style({ image: new ol.style.Circle({ radius: 10, stroke: new ol.style.Stroke({color:'black'}),fill: new ol.style.Fill({color:'yellow'}) }), });  \n");
                                fwr.write("     var  marker_cyan = new ol.style.Style({ image: new ol.style.Circle({ radius: 10, stroke: new ol.style.Stroke({color:'black'}),fill: new ol.style.Fill({color:'cyan'}) }), });  \n");
                                fwr.write("     var vectorMarker = new ol.source.Vector({});\n");
                                fwr.write("     var featureMarker = new ol.Feature({geometry: new ol.geom.Point(ol.proj.fromLonLat([" + lon + "," + lat + "])) }); \n");
                                fwr.write("     featureMarker.setStyle(marker_green);\n");
                                // Feature ids carry the label that the click handler written at
                                // Quit shows in an alert.
                                fwr.write("     featureMarker.setId('Start "+ dfd.format(new Date(anfzeit))+ "')\n");
                                fwr.write("      vectorMarker.addFeature(featureMarker);\n");
                                // The first pair has no leading comma; every later pair is
                                // appended as ",[lon,lat]".
                                vpoints =vpoints + "[" + lon + "," + lat + "]";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else { // nur wenn im www gespeichert wird
                            // Field order must match the indexes Senden reads into the track
                            // request.
                            list.add(lat.toString());
                            list.add(lon.toString());
                            list.add("Start " + dfd.format(new Date(anfzeit)));
                            list.add(vtrackname);
                            list.add(anzeige);
                            puff1.add(list);
                        }
                        anfang = false;
                    }
                }   // erste Punkt


                // In manual mode nothing below runs, and points come only from the manual point
                // button.
                if (auto) {  // --------------------------------------------------------------------

                    // Adds the step in kilometres; for example, a 250 m step adds 0.25.
                    Location.distanceBetween(old_lat, old_lon, lat, lon, neudist);
                    vdist = vdist + (neudist[0] / 1000.0f);
                    old_lat = lat;
                    old_lon = lon;

                    // Anstieg aufsummieren
                    if (alti > old_alti) sum_alti = sum_alti + alti-old_alti;
                    // Only rises add to sum_alti; descents just move the reference altitude.
                    old_alti = alti;

                    // True when vdist passes a new whole kilometre: 0.98 to 1.03 gives floor 1 >
                    // 0. A step over two kilometres sets vkm to the new whole number but announces
                    // only once.
                    if (Math.floor(vdist) > vkm){  // km erreicht
                        vkm = (int)vdist;

                        // Durchschnitt pro km in Minuten und Sekunden
                        int tesecs=(int)(time-anfzeit)/1000/vkm;
                        // Average seconds per kilometre over the segment; for example, 600 000 ms
                        // over 2 km is 300 s, so teminutes is 5 and teseconds 0.
                        int teminutes=tesecs/60;
                        int teseconds=tesecs-teminutes*60;
                        if (seconds < 10) zub = minutes + ":0" + seconds;
                        else zub = minutes + ":" + seconds;
                        // minutes and seconds here are the lap time computed above, that is, the
                        // time for the kilometre just finished.
                        String text = "kilometer " + vkm + ",   " + minutes + " " + seconds+ " average "+ teminutes + " " + teseconds;
                        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);

                        // nur wenn lokal gespeichert wird
                        if (record_to == 0) {
                            try {
                                fwr.write("     var featureMarker = new ol.Feature({geometry: new ol.geom.Point(ol.proj.fromLonLat([" + lon + "," + lat + "])) }); \n");
                                fwr.write("     featureMarker.setStyle(marker_yellow);\n");
                                // Yellow marker labelled with the kilometre and the lap time.
                                // Seconds are written without zero padding, so 5 min 5 s shows as
                                // 5:5.
                                fwr.write("     featureMarker.setId('km "+ vkm +" | "+  minutes + ":" + seconds +"')\n");
                                fwr.write("     vectorMarker.addFeature(featureMarker);\n");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else{   // nur wenn im www gespeichert wird
                            // Attached to this same location's entry below and cleared right
                            // after, so only one point carries the kilometre label.
                            vmarker = "km "+ vkm +" | "+  minutes + ":" + seconds ;  //km
                        }

                        // Starts the clock for the next lap.
                        zwizeit = time;
                    }


                    // aufzeichnen nur wenn nicht aufnahme pause
                    if (record_to == 0) {  //wenn lokal gespeichert wird
                        // Local mode keeps only the coordinates, for the track line.
                        vpoints = vpoints + ",[" + lon + "," + lat + "]";
                    }
                    else{      //wenn im www gespeichert wird
                        // Order matches what Senden reads: lat, lon, marker, type.
                        vorpuffer.add(lat.toString());
                        vorpuffer.add(lon.toString());
                        vorpuffer.add(vmarker);
                        vorpuffer.add(vtyp);
                        vmarker = "";
                        puff2.add(vorpuffer);
                    }



                }   // sende auto ---------------------------------------------------------------------

            }   // rec=1 --------------------------------------------------------------------------------


            tv_latlonalt.setText("lat " + lat + " | lon " + lon + " | alt " + alti + " | accur. " + acc);
            // km/h is m/s × 3.6, and pace is 1000 / speed seconds per km shown as mm:ss. For
            // example, 3.0 m/s gives 11 km/h and 333 333 ms, shown as 05:33.
            tv_speed.setText("km/h " + Math.round(speed * 3.6) + " | min/km  " + df2.format(new Date(Math.round(1000.0f / speed * 1000))) + " | max.km/h " + Math.round(max_speed * 3.6));
            // Lap time and segment distance, rounded to three decimals, appear only while
            // recording.
            if (hours >= 0 && record == 1) tv_time.setText("Zeit " + hours + ":" + minutes + ":" + seconds + " | Strecke " + Math.round(vdist * 1000.0) / 1000.0);
            tv_tosend.setText("noxh zu senden GPS-Daten " + puff2.size()+" | Fotos "+puff3.size());


        }


        @Override
        public void onProviderDisabled (String provider){ }

        @Override
        public void onProviderEnabled (String provider){ }

        @Override
        public void onStatusChanged (String provider,int status, Bundle extras){ }
        // ----------------------------------------------------------------------- ende Loc Chang-----------------

        @Override
        public void onClick (View v){

            switch (v.getId()) {

                // Each interval radio unchecks the others and re-requests GPS updates for this
                // listener at its own interval: 3, 5, 10, 20 or 60 s from top to bottom. A new
                // request with the same listener replaces the old one. Without fine-location
                // permission only the check marks change.
                case R.id.rb_s1:
                    rb_s1.setChecked(true);
                    rb_s3.setChecked(false);
                    rb_s5.setChecked(false);
                    rb_s10.setChecked(false);
                    rb_s30.setChecked(false);
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
                    }

                    break;

                case R.id.rb_s3:
                    rb_s3.setChecked(true);
                    rb_s1.setChecked(false);
                    rb_s5.setChecked(false);
                    rb_s10.setChecked(false);
                    rb_s30.setChecked(false);
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
                    }

                    break;

                case R.id.rb_s5:
                    rb_s5.setChecked(true);
                    rb_s3.setChecked(false);
                    rb_s1.setChecked(false);
                    rb_s10.setChecked(false);
                    rb_s30.setChecked(false);
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
                    }
                    break;

                case R.id.rb_s10:
                    rb_s10.setChecked(true);
                    rb_s3.setChecked(false);
                    rb_s5.setChecked(false);
                    rb_s1.setChecked(false);
                    rb_s30.setChecked(false);
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 0, this);
                    }
                    break;

                case R.id.rb_s30:
                    rb_s30.setChecked(true);
                    rb_s10.setChecked(false);
                    rb_s3.setChecked(false);
                    rb_s5.setChecked(false);
                    rb_s1.setChecked(false);
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
                    }
                    break;

                // Only flips the flag; the interval stays as last chosen.
                case R.id.rec_auto:
                    rb_man.setChecked(false);
                    auto = true;
                    break;

                // Manual mode also switches to the 3 s interval, so a marked point uses a recent
                // position.
                case R.id.rec_man:
                    rb_auto.setChecked(false);
                    rb_s1.setChecked(true);
                    rb_s3.setChecked(false);
                    rb_s5.setChecked(false);
                    rb_s10.setChecked(false);
                    rb_s30.setChecked(false);
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
                    }
                    auto = false;
                    break;


                case R.id.rec_but:  //bei Strat des Aktion und jede Neustart
                    // Zero makes the next location the segment's first, which resets the clocks
                    // and the distance.
                    loc_zaehl = 0;
                    record = 1;
                    // The title becomes the track name; in manual mode the same field is then
                    // cleared and used for marker text.
                    vtrackname= ed_track.getText().toString();
                    bu_rec.setEnabled(false);
                    if (auto) bu_pause.setEnabled(true);
                    else {
                        bu_recpos.setEnabled(true);
                        ed_track.setHint("text for marker");
                        ed_track.setText("");
                    }
                    // Mode and target stay fixed for the rest of the run.
                    rb_man.setEnabled(false);
                    rb_auto.setEnabled(false);
                    rb_anzl.setEnabled(false);
                    rb_anzm.setEnabled(false);
                    rb_file.setEnabled(false);
                    rb_www.setEnabled(false);

                    if (record_to==1 && sendthread == null) {  //nur im www
                        // For the server, the first press starts the sender thread over puff1 and
                        // puff2; it goes on sending after a pause.
                        sendthread = new Senden(puff1, puff2, vfiledir);
                        sendthread.start(); //sende thread starten
                    }
                    break;

                // Ends a segment: its time and distance go into geszeit and sumdist, and a blue
                // marker or a queued point records where it happened.
                case R.id.pause_but:  //Pause erkannt
                    record = 0;
                    bu_rec.setEnabled(true);
                    bu_pause.setEnabled(false);
                    // Segment length from its first to its latest location time; for example, 1
                    // 500 000 ms gives 0 h 25 min 0 s.
                    pausezeit = time-anfzeit;
                    hours = (int)pausezeit / 1000 / 3600;
                    minutes = (int)(pausezeit/1000 - hours * 3600) / 60;
                    seconds = (int)pausezeit/1000 - hours * 3600 - minutes * 60;

                    geszeit = geszeit+pausezeit;
                    sumdist = sumdist+vdist;
                    if (record_to == 0 && fwr != null) {  //wenn lokal
                        try {
                            fwr.write("     var featureMarker = new ol.Feature({geometry: new ol.geom.Point(ol.proj.fromLonLat([" + lon + "," + lat + "])) }); \n");
                            fwr.write("     featureMarker.setStyle(marker_blue);\n");
                            fwr.write("     featureMarker.setId('Pause kms: " + Math.round(vdist * 1000.0) / 1000.0 + " | time " + hours + ":" + minutes + ":" + seconds + "')\n");
                            fwr.write("     vectorMarker.addFeature(featureMarker);\n");


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if (lat != null) {  // wenn nur im www gespeichert wird
                        vorpuffer = new ArrayList<String>();
                        // Distance is rounded to three decimals: 2.3456 km gives round(2345.6) /
                        // 1000 = 2.346.
                        vmarker = "Pause kms: " + Math.round(vdist * 1000.0) / 1000.0 + " | time " + hours + ":" + minutes + ":" + seconds ;
                        vorpuffer.add(lat.toString());
                        vorpuffer.add(lon.toString());
                        vorpuffer.add(vmarker);
                        vorpuffer.add(vtyp);
                        vmarker = "";
                        puff2.add(vorpuffer);
                    }

                    break;

                case R.id.recpos_but:  //zwischentrack
                    if (old_lat == null) break;   // no fix since Start yet
                    // The distance counts in a straight line from the previous marked point,
                    // because no other positions are added in manual mode.
                    Location.distanceBetween(old_lat, old_lon, lat, lon, neudist);
                    vdist = vdist + (neudist[0] / 1000.0f);
                    old_lat = lat;
                    old_lon = lon;
                    vorpuffer = new ArrayList<String>();

                    if (record_to == 0) {
                        try {
                            vpoints = vpoints + ",[" + lon + "," + lat + "]";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        vorpuffer.add(lat.toString());
                        vorpuffer.add(lon.toString());
                        // The typed text becomes the marker; an empty field queues a plain point.
                        vorpuffer.add(vmarker = ed_track.getText().toString());
                        vorpuffer.add(vtyp);
                        puff2.add(vorpuffer);
                        ed_track.setText("");
                        vmarker = "";
                    }
                    break;

                // Quit finishes the run. In file mode with an open writer it writes the closing
                // script; in server mode it may queue a FINISH point and waits for the queue
                // before Ende.
                case R.id.quit_button:  //beenden gedrueckt
                    bu_rec.setEnabled(false);
                    bu_pause.setEnabled(false);


                    if (record_to == 0 && fwr != null) {
                        try {
                            // While recording, the totals below include the current segment's time
                            // from anfzeit to the last fix; Pause has added it already otherwise.
                            hours = (int)(time-anfzeit) / 1000 / 3600;
                            minutes = (int)((time-anfzeit)/1000 - hours * 3600) / 60;
                            seconds = (int)(time-anfzeit)/1000 - hours * 3600 - minutes * 60;
                            if (record == 1) sumdist = sumdist + vdist;

                            markers = markers + "marker = new google.maps.Marker({ position: new google.maps.LatLng("+lat+","+lon+"),  map: map, title: 'kms: "+Math.round(vdist * 1000.0) / 1000.0+" time: " + hours + ":" + minutes + ":" + seconds;
                            // Segment part of the end label; the totals are appended below once
                            // they have been recalculated.
                            vmarker = "kms: "+Math.round(vdist * 1000.0) / 1000.0+" time: " + hours + ":" + minutes + ":" + seconds;

                            if (record == 1) geszeit = geszeit + time-anfzeit ;
                            // Totals come from geszeit; for example, 5 430 000 ms is 1 h 30 min 30
                            // s.
                            hours = (int)geszeit /1000 /3600;
                            minutes  = (int)(geszeit /1000 - hours * 3600) /60;
                            seconds = (int)geszeit/1000-hours*3600-minutes*60;

                            markers = markers + "<BR> totalkms: " + Math.round(sumdist * 1000.0) / 1000.0 + " | totaltime:" + hours + ":" + minutes + ":" + seconds + "', icon: new google.maps.MarkerImage(icon_end) });\n";
                            markers = markers + "google.maps.event.addListener(marker, 'click', function() {infowindow.setContent(this.title);infowindow.open(map,this);});";

                            vmarker = vmarker + "<BR> totalkms: " + Math.round(sumdist * 1000.0) / 1000.0 + " | totaltime:" + hours + ":" + minutes + ":" + seconds;

                            fwr.write("     var featureMarker = new ol.Feature({geometry: new ol.geom.Point(ol.proj.fromLonLat([" + lon + "," + lat + "])) }); \n");
                            fwr.write("     featureMarker.setStyle(marker_red);\n");
                            // The red end marker carries only the totals.
                            fwr.write("     featureMarker.setId('gesamtkm: " + Math.round(sumdist * 1000.0) / 1000.0 + " | totaltime:" + hours + ":" + minutes + ":" + seconds + "')\n");
                            fwr.write("     vectorMarker.addFeature(featureMarker);\n");
                            // The markers appended since the page was opened become one layer
                            // here.
                            fwr.write("       var vectorMarkerLayer = new ol.layer.Vector({source: vectorMarker,});\n");
                            fwr.write("       map.addLayer(vectorMarkerLayer);\n");
                            // Closes the array, for example "[ [lon,lat],[lon,lat]];", which
                            // becomes the points variable for the track line.
                            vpoints = vpoints + "];";
                            fwr.write("        var points = "+vpoints+"\n");
                            fwr.write("       var featureLine = new ol.Feature({ geometry: new ol.geom.LineString(points) });\n");
                            // The points are raw longitude and latitude degrees, unlike the
                            // markers, which went through fromLonLat, so the line is converted to
                            // the map's projection here.
                            fwr.write("       featureLine.getGeometry().transform('EPSG:4326', 'EPSG:3857');\n");
                            fwr.write("       var vectorLine = new ol.source.Vector({});\n");
                            fwr.write("       vectorLine.addFeature(featureLine);\n");
                            fwr.write("       var vectorLineLayer = new ol.layer.Vector({ source: vectorLine,  style: new ol.style.Style({ stroke: new ol.style.Stroke({ color: 'magenta', width: 2 }) }) });\n");
                            fwr.write("       map.addLayer(vectorLineLayer);\n");
                            // Clicking a feature follows its id if the id starts with http;
                            // otherwise the id is shown as an alert.
                            fwr.write("       map.on('click', function(event) {\n");
                            fwr.write("         map.forEachFeatureAtPixel(event.pixel, function(feature,layer) {\n");
                            fwr.write("           var id= feature.getId().toString();\n");
                            fwr.write("           if(id.substring(0,4)=='http'){window.location.href=id;}\n");
                            fwr.write("           else{alert(id);}\n");
                            fwr.write("         });\n");
                            fwr.write("       });\n");
                            fwr.write("       </script>\n");
                            // Links are relative to the page folder, where onActivityResult copies
                            // each photo as foto<n>.jpg.
                            fwr.write("       <BR>" + vfotolinks + "\n");
                            fwr.write("       </body></html>\n");




                            // The writer is flushed and closed before Ende, which exits the
                            // process.
                            fwr.flush();
                            fwr.close();
                            Ende();   // dann programm beenden
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        if (record_to == 1) {  //send to www
                            // The FINISH marker is queued only while still recording with a fix,
                            // and record is set to 0 so a second Quit does not add another.
                            if (record == 1 && lat != null) { //wenn noch laüft dann pause hihnaufügen
                                // aufnahme abgeschossen

                                hours = (int)(time-anfzeit) / 1000 / 3600;
                                minutes = (int)((time-anfzeit)/1000 - hours * 3600) / 60;
                                seconds = (int)(time-anfzeit)/1000 - hours * 3600 - minutes * 60;
                                sumdist = sumdist+vdist;

                                // The FINISH label gives the segment figures first and then the
                                // totals, for example "FINISH kms: 2.346 | time: 0:25:0".
                                vmarker = "FINISH kms: " + Math.round(vdist * 1000.0) / 1000.0 + " | time: " + hours + ":" + minutes + ":" + seconds ;
                                geszeit = geszeit + time-anfzeit ;
                                hours = (int)geszeit /1000 /3600;
                                minutes  = (int)(geszeit /1000 - hours * 3600) /60;
                                seconds = (int)geszeit/1000-hours*3600-minutes*60;
                                vmarker = vmarker + "<BR> totalkms: " + Math.round(sumdist * 1000.0) / 1000.0 + " | totaltime:" + hours + ":" + minutes + ":" + seconds ;

                                vorpuffer = new ArrayList<String>();
                                vorpuffer.add(lat.toString());
                                vorpuffer.add(lon.toString());
                                vorpuffer.add(vmarker);
                                vorpuffer.add(vtyp);
                                puff2.add(vorpuffer);
                                record = 0; //record ende
                                // Blocks the UI thread for 3 s. Meanwhile the sender, at roughly
                                // one point per second, can send a few points before the count
                                // below is taken.
                                try{Thread.sleep(3000);}catch (Exception e){}
                            }

                            // Asks before quitting while points remain. The negative button only
                            // closes the dialog, and pressing Quit again re-checks the count
                            // without adding another FINISH.
                            if (puff2.size() > 0) {
                                AlertDialog.Builder bld2 = new AlertDialog.Builder(this);
                                AlertDialog bp2 = bld2.create();
                                bp2.setMessage("Es sind noch "+puff2.size()+ " GPS-Koordinaten zu verschicken");
                                bp2.setButton(AlertDialog.BUTTON_POSITIVE, "trotzdem beenden",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Ende();
                                            }
                                        });
                                bp2.setButton(AlertDialog.BUTTON_NEGATIVE, " noch warten ",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                bp2.show();
                            }
                            else{
                                Ende();
                            }
                        }  // sendto 1 ende
                        else { //nur lokal gespeichert wird
                            // Also reached in file mode when no location opened the page.
                            Ende();
                        }
                    }
                    break;

                // Server mode: the target label and capture folder return to their defaults.
                case R.id.rec_www:   //aufnahme wo hingesandt wird
                    rb_www.setChecked(true);
                    rb_file.setChecked(false);
                    recto.setText("http://www.geotrac-server.example/geotrac");
                    vfiledir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
                    record_to = 1;
                    break;

                case R.id.anz_l:
                    rb_anzm.setChecked(false);
                    anzeige = "l";
                    break;

                case R.id.anz_m:
                    rb_anzl.setChecked(false);
                    anzeige = "m";
                    break;

                // File mode: the page path is Downloads/<title>/<title>.html. The title field is
                // then locked, so Start uses the same name for the heading.
                case R.id.rec_file:   //aufnahme lokal   geht nur vor der aufnahme
                    rb_file.setChecked(true);
                    rb_www.setChecked(false);
                    String tofile  =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +"/" + ed_track.getText().toString()+"/"+ed_track.getText().toString()+".html";
                    vsavefiledir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +"/" + ed_track.getText().toString();
                    File savefile=new File(vsavefiledir);
                    // mkdirs creates the Downloads subfolder, with any missing parents, before the
                    // writer opens the page.
                    if (!savefile.exists())  savefile.mkdirs();

                    recto.setText(tofile);
                    recto.setEnabled(false);
                    ed_track.setEnabled(false);

                    record_to = 0;
                    break;

                case R.id.foto_button:
                    // The number rises before capture, so a cancelled capture leaves a gap in the
                    // numbering.
                    fotonr = fotonr+1;
                    // The cyan marker and its link are written at the press, at the latest known
                    // position, before the photo exists.
                    if (record_to == 0 && fwr != null) {
                        try {
                            fwr.write("     var featureMarker = new ol.Feature({geometry: new ol.geom.Point(ol.proj.fromLonLat([" + lon + "," + lat + "])) }); \n");
                            fwr.write("     featureMarker.setStyle(marker_cyan);\n");
                            fwr.write("     featureMarker.setId('foto"+fotonr+"')\n");
                            fwr.write("     vectorMarker.addFeature(featureMarker);\n");
                            vfotolinks = vfotolinks + " <a href='foto"+fotonr+".jpg'>foto"+fotonr+"</a>";
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    vtyp = "jpg";
                    // For example, the third capture becomes geotrac_3.jpg in the pictures folder.
                    fotofilename = vfiledir + "/geotrac_" +fotonr+"."+vtyp;


                    // Runs only when some app can handle the intent; otherwise nothing is
                    // captured, but the number is still used.
                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {


                        File photoFile = new File(fotofilename);
                        try{
                            // Creates the empty target so that a content URI can be made for it; a
                            // failure here is ignored.
                            photoFile.createNewFile();
                        }catch (IOException e){}
                        Uri uri = FileProvider.getUriForFile(this, "example.geotrac.fileprovider", photoFile);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                        // Request code 1 tells onActivityResult that this was a photo.
                        startActivityForResult(cameraIntent, 1);
                    }
                    break;


                case R.id.video_button:
                    fotonr = fotonr+1;
                    Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    vtyp = "mp4";
                    fotofilename = vfiledir + "/geotrac_" +fotonr+"."+ vtyp;

                    // Stellen Sie sicher, dass eine Aktivität existiert, um diese Absicht zu verarbeiten.

                    if (videoIntent.resolveActivity(getPackageManager()) != null) {

                        File videoFile = new File(fotofilename);
                        try{
                            videoFile.createNewFile();
                        }catch (IOException e){}

                        Uri uri = FileProvider.getUriForFile(this, "example.geotrac.fileprovider", videoFile);
                        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        // Quality 0 asks for low quality, and the size limit is 1 000 000 bytes.
                        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1000000);
                        // Request code 2 marks a video in onActivityResult.
                        startActivityForResult(videoIntent, 2);
                    }
                    break;
            }
        }

        /**
         * Runs when the camera app returns: request code 1 is a photo, 2 a video. Any other
         * result, including a cancel, and any result before the first fix queues nothing.
         */
        @Override
        protected void onActivityResult ( int requestCode, int resultCode, Intent data){
            ArrayList<String> vorpuffer1;
            Bitmap foto;

            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {  //foto
                // Reads back the full-size photo that the camera wrote to fotofilename.
                foto = BitmapFactory.decodeFile(fotofilename);
                int width = foto.getWidth();
                int hight = foto.getHeight();
                int newhight = hight, newwidth = width;
                // laengere Seite auf 960 Pixel skalieren
                if (width > hight) {
                    // The longer side becomes 960 px and the other keeps the ratio: 4000 × 3000
                    // gives 960 × 3000·960/4000 = 720, and 3000 × 4000 gives 720 × 960.
                    newwidth = 960;
                    newhight = hight * newwidth / width;
                } else {
                    newhight = 960;
                    newwidth = width * newhight / hight;
                }
                foto = Bitmap.createScaledBitmap(foto, newwidth, newhight, false);
                // The scaled image replaces the original file at quality 100, so the upload and
                // the local copy use the smaller version.
                File fdelete = new File(fotofilename);

                try {
                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fdelete));
                    foto.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }

                if (record_to == 0) { // in Zielverz kopieren
                    try {
                        InputStream in = new FileInputStream(fotofilename);
                        // Copied under the name the page's links expect: foto<n>.jpg in the page
                        // folder.
                        OutputStream out = new FileOutputStream("/" + vsavefiledir + "/foto"+fotonr+".jpg");

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.flush();
                        out.close();

                    } catch (Exception e) {
                        Log.e("tag", e.getMessage());
                    }
                }
                else if (lat != null) {   // soll ins www
                    vorpuffer1 = new ArrayList<String>();
                    // Senden relies on this "Foto Nr. " prefix to recognise a capture and take the
                    // number after it.
                    vmarker = "Foto Nr. " +fotonr;
                    vorpuffer1.add(lat.toString());
                    vorpuffer1.add(lon.toString());
                    vorpuffer1.add(vmarker);
                    vorpuffer1.add(vtyp);
                    puff2.add(vorpuffer1);
                }
                // Cleared so that later points carry no media type.
                vtyp ="";
                vmarker = "";
            }
            // Videos are queued as they are, with type mp4 and the same marker prefix, so Senden
            // treats them like photos; nothing is copied to the page folder.
            if (requestCode == 2 && resultCode == Activity.RESULT_OK && lat != null) {
                vorpuffer1 = new ArrayList<String>();
                vmarker = "Foto Nr. " +fotonr;
                vorpuffer1.add(lat.toString());
                vorpuffer1.add(lon.toString());
                vorpuffer1.add(vmarker);
                vorpuffer1.add(vtyp);
                puff2.add(vorpuffer1);
                vtyp ="";
                vmarker = "";
            }
        }



    @Override
    public void onProgressChanged (SeekBar seekBar,int progress,boolean fromUser){
        // A move by the user maps 0–100 to volume steps with integer division, so progress 50
        // with maxvol 15 sets 7; setting the bar from the volume leaves the volume alone.
        if (fromUser) am.setStreamVolume(AudioManager.STREAM_MUSIC, (maxvol * progress ) / 100, AudioManager.FLAG_PLAY_SOUND);
    }

    @Override
    public void onStartTrackingTouch (SeekBar seekBar){
    }

    @Override
    public void onStopTrackingTouch (SeekBar seekBar){
    }

    /**
     * Back sends the app to the background instead of finishing it, so the activity and its
     * registered listener stay in place.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Stops GPS updates, interrupts the sender, stops the service and shuts down speech
     * before finishing. System.exit then ends the process and all its threads.
     */
    public void Ende(){
        try {
            locationManager.removeUpdates(this);
            if (sendthread != null) sendthread.interrupt();
            Intent i=new Intent(MainActivity.this, mockService.class);
            i.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            startService(i);
            Log.e("geotrac", "Ende");
            mTts.shutdown();
            finishAffinity();
            System.exit(0);
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

     /**
      * Posts form-encoded parameters to one servlet URL and returns the reply stream for the
      * caller to read and close.
      */
     class ServletMessage {
    public int GET = 0, POST = 1;
    private URL servlet;

    public ServletMessage(URL servlet) {
        this.servlet = servlet;
    }

    public InputStream sendMessage(Properties args) throws IOException {
        return sendMessage(args, POST);
    }

    /**
     * GET builds a query string and opens a separate stream; POST writes the encoded body. If the
     * POST fails, the error is printed and getInputStream is called again outside the try. An
     * IOException from that call reaches the caller, whose loop keeps the entry.
     */
    public InputStream sendMessage(Properties args, int method)
            throws IOException {
        // The cast needs an https URL; every servlet URL used here is https.
        HttpsURLConnection connection = (HttpsURLConnection) servlet
                .openConnection();
        try {
            if (method == GET)
                return new URL(servlet.toExternalForm() + "?"
                        + toEncodedString(args)).openStream();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            DataOutputStream stream = new DataOutputStream(connection
                    .getOutputStream());
            // With no parameters the body is empty, but the POST is still made.
            if (args != null && args.size() > 0) {
                stream.writeBytes(toEncodedString(args));

                System.out.println("ServletMessage args: " + args);
            }
            stream.flush();
            stream.close();
            return connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection.getInputStream();
    }

    /**
     * Joins name=value pairs with &, in the enumeration order of the Properties rather than
     * insertion order. URLEncoder turns "Foto Nr. 3" into "Foto+Nr.+3" and "km 1 | 5:30" into
     * "km+1+%7C+5%3A30".
     */
    public String toEncodedString(Properties args) {
        StringBuffer out = new StringBuffer();
        if (args != null) {
            Enumeration nms = args.propertyNames();
            String sep = "";
            while (nms.hasMoreElements()) {
                String name = (String) nms.nextElement();
                out.append(sep + URLEncoder.encode(name) + "="
                        + URLEncoder.encode(args.getProperty(name)));
                sep = "&";
            }
        }
        return out.toString();
    }
}
    /**
     * Shows text in a dialog whose OK button only closes it.
     */
    public void message(String text){
    AlertDialog.Builder bld = new AlertDialog.Builder(this);
    AlertDialog bp = bld.create();
    bp.setMessage(text);
    bp.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
    bp.show();
}
}

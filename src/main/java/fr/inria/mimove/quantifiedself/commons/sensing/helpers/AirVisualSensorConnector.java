package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class AirVisualSensorConnector {
    private static final int AV_PING_TIMEOUT = 500;
    private static final int AV_MAX_LINE_CHAR = 80; // max characters in a line (UTF-8 encoded)
    private static final int AV_MAX_LINE_FETCH = 20; // number of lines to fetch from file
    public static final int AV_INDEX_DATA = 0;
    public static final int AV_INDEX_TIME = 1;
    public static final int AV_INDEX_TIMESTAMP = 2;
    public static final int AV_INDEX_PM25 = 3;
    public static final int AV_INDEX_AQI_US = 4;
    public static final int AV_INDEX_AQI_CN = 5;
    public static final int AV_INDEX_PM10 = 6;
    public static final int AV_INDEX_OUTDOOR_AQI_US = 7;
    public static final int AV_INDEX_OUTDOOR_AQI_CN = 8;
    public static final int AV_INDEX_TEMP_C = 9;
    public static final int AV_INDEX_TEMP_F = 10;
    public static final int AV_INDEX_HUMIDITY = 11;
    public static final int AV_INDEX_CO2 = 12;
    private static final String AV_HEADER_STRING = "Date;Time;Timestamp;PM2_5(ug/m3);AQI(US);AQI(CN);PM10(ug/m3);Outdoor AQI(US);Outdoor AQI(CN);Temperature(C);Temperature(F);Humidity(%RH);CO2(ppm)";

    public static final String AV_LABEL_DATA = "dataz";
    public static final String AV_LABEL_TIME = "time";
    public static final String AV_LABEL_TIMESTAMP = "ts";
    public static final String AV_LABEL_PM25 = "pm25";
    public static final String AV_LABEL_AQI_US = "aqius";
    public static final String AV_LABEL_AQI_CN = "aqicn";
    public static final String AV_LABEL_PM10 = "pm10";
    public static final String AV_LABEL_OUTDOOR_AQI_US = "outdooraqius";
    public static final String AV_LABEL_OUTDOOR_AQI_CN = "outdooraqicn";
    public static final String AV_LABEL_TEMP_C = "tempc";
    public static final String AV_LABEL_TEMP_F = "tempf";
    public static final String AV_LABEL_HUMIDITY = "humidity";
    public static final String AV_LABEL_CO2 = "co2";

    private static volatile String airVisualIPAddr = null; // AirVisual IP address, found by the pool threads
    private static String avUsername = "airvisual";
    private static String avPassword = "AV_PASSWORD_PLACEHOLDER";

    // we use a pool of threads to ping users range for samba services
    private static ExecutorService exec = Executors.newFixedThreadPool(10);
    private static AirVisualSensorConnector singleton = null;

    public static AirVisualSensorConnector getInstance() {
        if (singleton == null)
            singleton = new AirVisualSensorConnector();
        return singleton;
    }

    private AirVisualSensorConnector() {
    }

    /**
     * Scans the local networks for an AirVisual sensor unless its address is already known
     */
    public void scanInterfaces(boolean forceScan) {
        if (forceScan) airVisualIPAddr = null; // if need to scan again
        // check if not already scanned
        if (airVisualIPAddr != null && !airVisualIPAddr.equals("")) {
            return;
        }
        try {
            // let's try to enumerate network interfaces for a local AirVisual server
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback()) continue;
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress addrbrd = interfaceAddress.getBroadcast();
                    if (addrbrd == null) continue;
                    String ipaddrstr = addrbrd.toString();
                    ipaddrstr = ipaddrstr.substring(1);
                    int[] hostAddress = {0, 0, 0, 0};
                    String[] parts = ipaddrstr.split("\\.");
                    for (int i=0; i<4; i++) {
                        hostAddress[i] = Integer.parseInt(parts[i]);
                    }
                    scanNetworkSensor(hostAddress);
                }
            }
        } catch (SocketException e) {
        }
    }

    public boolean hasSensor() {
        return airVisualIPAddr != null && !airVisualIPAddr.equals("");
    }

    public String[] download(Activity activity) throws IOException {
        return processAirVisualFile(activity, airVisualIPAddr);

    }
    public static String getAvUsername() {
        return avUsername;
    }

    public static void setAvUsername(String avUsername) {
        AirVisualSensorConnector.avUsername = avUsername;
    }

    public static String getAvPassword() {
        return avPassword;
    }

    public static void setAvPassword(String avPassword) {
        AirVisualSensorConnector.avPassword = avPassword;
    }

    private void scanNetworkSensor(int hostAddress[]) {
        for (int cpt=1; cpt<255; cpt++) {
            exec.execute(new PingIPAddress(hostAddress,cpt));
        }
    }

    private static String getAVFilename(String ipAddr) {
        Date today = new Date();
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyyMM");
        String day = sdf.format(today);
        String filename = "smb://"+getAvUsername()+":"+getAvPassword()+"@"+ipAddr+"/airvisual/"+day+"_AirVisual_values.txt";
        return(filename);
    }
    private static String getAVDirectory(String ipAddr) {
        String filename = "smb://"+getAvUsername()+":"+getAvPassword()+"@"+ipAddr+"/airvisual";
        return(filename);
    }

    // Probes one host address and records it when the AirVisual share and monthly file are found there
    private static class PingIPAddress implements Runnable {
        String targetIpAddr;
        public PingIPAddress(int[] hostAddress, int cpt) {
            targetIpAddr = ""+hostAddress[0]+"."+hostAddress[1]+"."+hostAddress[2]+"."+cpt;
        }
        @Override
        public void run() {
            try {
                InetAddress targetIpAddress = InetAddress.getByName(targetIpAddr);
                // pre qualify with an ICMP ping
                boolean reach = targetIpAddress.isReachable(AV_PING_TIMEOUT);
                if (reach) {
                    // check if samba path exists
                    String dirname = getAVDirectory(targetIpAddr);
                    SmbFile avfile = new SmbFile(dirname);
                    if (avfile.exists()) {
                        // check if monthly file exists
                        String filename = getAVFilename(targetIpAddr);
                        avfile = new SmbFile(filename);
                        // last try that tells us the Sensor found here
                        if (avfile.exists()) {
                            airVisualIPAddr = targetIpAddr;
                        }
                    }
               }
            } catch (jcifs.smb.SmbException e) {
            } catch (MalformedURLException | UnknownHostException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * try to open the file (through smb) on AirVisual sensor. If we can access, there is a running sensor at this IP
     * main function that is fetching samples on sensor
     *
     * @param activity
     * @param ipAddr
     */
    private String[] processAirVisualFile(Activity activity, String ipAddr) {
        SmbFileInputStream in = null;
        try {
            String filename = getAVFilename(ipAddr);
            SmbFile avfile = new SmbFile(filename);
            in = new SmbFileInputStream(avfile);
            byte[] b = new byte[8192];
            int n;

            // skip to reach the end of file
            int totLLength = avfile.getContentLength();
            // only the last 5000 bytes are read
            if (totLLength>5000) {
                in.skip(totLLength-5000);
            }

            String[] values = null;
            while ((n = in.read(b)) >= 0) {
                ByteArrayInputStream instr = new ByteArrayInputStream(b, 0, n);
                BufferedReader bfReader = new BufferedReader(new InputStreamReader(instr));
                String temp;
                while ((temp = bfReader.readLine()) != null) {
                    // keep the last data line, the one that starts with its date's year
                    if (temp != null && temp.matches("\\d{4}.*")) {
                        values = temp.split(";");
                    }
                }
            }
            if (values != null) {
                return(values);
            }

        } catch (MalformedURLException e) {
            // no file defined we assume there is no sensor there
            airVisualIPAddr = null;
        } catch (UnknownHostException e) {
            airVisualIPAddr = null;
        } catch (jcifs.smb.SmbException e) {
            airVisualIPAddr = null;
        } catch (Exception e) {
            airVisualIPAddr = null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
        return(null);
    }

}

/*
 * Stand-in for the vendor's servers, which cannot be had here: starts the HTTP side (device
 * provisioning, agreements and tariffs, client upgrade) and the TCP sync side on loopback, both
 * fed from and keeping their state in a data folder.
 *
 * Usage: java standin.ServerStandIn <dataDir> <httpPort> <syncPort>
 */
package standin;

import java.io.File;

public class ServerStandIn
{
    public static void main(String[] args) throws Exception
    {
        File data = new File(args.length > 0 ? args[0] : "stubs/data");
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        int syncPort = args.length > 2 ? Integer.parseInt(args[2]) : 17000;
        new HttpSide(data, httpPort).start();
        new SyncSide(data, syncPort).start();
    }
}

/*
 * Reads device values and writes queued values, either over XML-RPC ("rpc" mode) or directly
 * through EpsnetClient ("cu2" and "cu3" modes, which also store the CU3key setting on each pass).
 * Any other mode chooses on each pass by the cuRead setting, and the two reads flip that setting:
 * five RPC errors in a row switch it to direct, six direct errors switch it back. Other threads
 * queue writes with send, and the loop takes them at the start of the next read, then passes the
 * changed read values to onEspnetReceived. The thread keeps its own runner, and its start and stop
 * override the base ones.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.listeners.EpsnetListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;

import org.jalrevia.android.EpsnetClient;
import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

@SuppressWarnings("unchecked")
public class GetEpsnet extends BasicThread {

    // name list for writevalues
    private String[] name;
    private volatile Thread runner;
    // value list for writevalues
    private String[] value;
    private String[] devices;
    // trigger to writevalues
    private boolean should_send = false;
    // values the new reads are compared against
    private HashMap<String, String> resultOld = new HashMap<>();
    // settings key: read directly from the CU instead of over RPC
    private String cuRead = "cuRead";
    private EpsnetListener listener;
    /**
     * "rpc", "cu2" and "cu3" select a fixed path; any other value means the cuRead fallback.
     */
    private String commMode;
    private XMLRPCClient clientRpc;

    // counts rpc errors
    private int counter = 0;
    // counts eth direct errors
    private int counterEpsnetFault = 0;

    public GetEpsnet(EpsnetListener listener, String[] devices, String protocol) {
        this.devices = devices;
        this.listener = listener;
        this.commMode = protocol;

        clientRpc = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

        setName("Epsnet");
        startThread();
    }

    public synchronized void startThread() {
        if (this.runner == null) {
            this.runner = this;
            this.start();
        }
    }

    public synchronized void stopThread() {
        if (this.runner != null) {
            Thread moribund = this.runner;
            this.runner = null;
            moribund.interrupt();
        }
    }

    /**
     * Queues one write for the next pass. Writes queued before it has gone are sent with it, in
     * order. name and value are read by index together, so they need the same length.
     */
    public synchronized void send(String[] name, String[] value) {
        // While a batch is still waiting, the new pairs are appended after it: pending names [a]
        // plus send([b]) gives [a, b].
        if (should_send) {
            name = join(this.name, name);
            value = join(this.value, value);
        }
        this.name = name;
        this.value = value;
        should_send = true;
    }

    private static String[] join(String[] first, String[] then) {
        String[] both = Arrays.copyOf(first, first.length + then.length);
        System.arraycopy(then, 0, both, first.length, then.length);
        return both;
    }

    /** The queued writes up to done have gone; what send() queued meanwhile stays for the next pass. */
    private synchronized void sent(String[] done) {
        // done is the array the loop took; name differs from it only if send appended something in
        // the meantime, and only then does should_send stay true. Example: the loop took [a] and
        // send added b, so name was [a, b]; after this call name is [b] and still due.
        should_send = name != done;
        name = Arrays.copyOfRange(name, done.length, name.length);
        value = Arrays.copyOfRange(value, done.length, value.length);
    }

    /**
     * The new list takes effect from the next read; rpcRead strips prefixes from this same array
     * in place.
     */
    public synchronized void setDevices(String[] devices) {
        this.devices = devices;
    }

    public void run() {
        // create objects
        EpsnetClient clientEpsnetDirect = new EpsnetClient();
        HashMap<String, String> resultNew = new HashMap<>();
        HashMap<String, String> initialize = new HashMap<>();

        while (Thread.currentThread() == this.runner) {
            if (commMode.equals("rpc")) {
                rpcRead(initialize, resultNew);
            } else if (commMode.equals("cu2")) {
                SharedSettingsHelper.INSTANCE.saveValueBoolean("CU3key", false);
                directRead(clientEpsnetDirect, initialize);
            } else if (commMode.equals("cu3")) {
                SharedSettingsHelper.INSTANCE.saveValueBoolean("CU3key", true);
                directRead(clientEpsnetDirect, initialize);
            } else {
                // On first use the fallback stores false, so it starts with the RPC read.
                if (SharedSettingsHelper.INSTANCE.getValueBoolean(cuRead) == null) {
                    SharedSettingsHelper.INSTANCE.saveValueBoolean(cuRead, false);
                }//noinspection ConstantConditions
                if (SharedSettingsHelper.INSTANCE.getValueBoolean(cuRead)) directRead(clientEpsnetDirect, initialize);
                else rpcRead(initialize, resultNew);
            }
        }
    }

    /**
     * Compares actual epsnet values to the last read values.
     * When actual and last read value are different, put this value into new HashMap.
     *
     * @param resultOld knows the resault of the last read by value
     * @param resultNew knows the actual read values
     * @return Returns the new HashMap with the differences.
     */
    public static HashMap<String,String> checkDifferences(HashMap<String, String> resultOld, HashMap<String, String> resultNew) {
        HashMap<String,String> resultClear = new HashMap<>();
        // Different key counts return resultNew itself, whole. With equal counts only changed or
        // new keys come back: old {a=1, b=2} and new {a=1, b=3} give {b=3}.
        if (!(resultOld.keySet().size() == resultNew.keySet().size())) return resultNew;
        for (String name : resultNew.keySet()) {
            if (resultOld.containsKey(name)) {
                String vlOld = resultOld.get(name);
                String vlNew = resultNew.get(name);
                if (!vlOld.equals(vlNew)) resultClear.put(name,vlNew);
            } else {
                resultClear.put(name, resultNew.get(name));
            }
        }
        return resultClear;
    }


    private void directRead(EpsnetClient clientEpsnetDirect, HashMap<String, String> emptyMap) {
        int time = 1000;
        try {
            String[] name, value;
            // Taking name and value together under the lock keeps both from one state of the
            // queue; a null name means there is nothing to write.
            synchronized (this) {
                name = should_send ? this.name : null;
                value = this.value;
            }
            if (name != null) {
                for (int i = 0; i < name.length; i++) {
                    // An empty name marks the whole batch as sent, including writes already made
                    // before it, and returns without reading or sleeping, so the next pass starts
                    // at once.
                    if (name[i].length() > 0) {
                        // A value that won't parse as a float throws. It is handled below as a
                        // connection fault, and because sent is not reached, the batch is retried
                        // on the next pass.
                        float a = Float.valueOf(value[i]);
                        clientEpsnetDirect.WriteValue(name[i],a);
                    } else {
                        fault = true;
                        sent(name);
                        return;
                    }
                }
                sent(name);
            }
            HashMap<String, String> resultNew;
            if (devices != null) {
                resultNew = clientEpsnetDirect.ReadAll(devices);
                // The clone gives the listener a HashMap separate from the one ReadAll returned;
                // with no device list, the empty map is used instead.
                resultNew = (HashMap<String,String>)resultNew.clone();
            } else resultNew = emptyMap;

            listener.onEspnetReceived(checkDifferences(resultOld,resultNew));
            fault = false;

        } catch (Exception e) {
            // A timeout gives a shorter base pause; with fault set, the waits are 25 s after a
            // timeout and 50 s otherwise.
            if (e instanceof SocketTimeoutException) {
                time = 500;
            }

            counterEpsnetFault++;
            fault = true;
            listener.onConnectionError("epsnetDirect");
            e.printStackTrace();

            // On the third error in a row CU3key is set; from the sixth on, the fallback goes back
            // to RPC and the count restarts. In cu2 and cu3 modes, run rewrites CU3key on the next
            // pass.
            if (counterEpsnetFault == 3) {
                SharedSettingsHelper.INSTANCE.saveValueBoolean("CU3key", true);
            } else if (counterEpsnetFault >= 6) {
                SharedSettingsHelper.INSTANCE.saveValueBoolean(cuRead, false);
                SharedSettingsHelper.INSTANCE.saveValueBoolean("CU3key", false);
                counterEpsnetFault = 0;
            }

            sleepByFault(fault, time);
            return;
        }

        // A successful pass resets the error count and then waits 1 s.
        counterEpsnetFault = 0;
        sleepByFault(fault, 1000);
    }

    /**
     * emptyMap stands in for a reply when there is no device list; initialize is reused to build
     * the write map.
     */
    private void rpcRead(HashMap<String, String> emptyMap, HashMap<String, String> initialize) {
        try {
            HashMap<String, String> response = emptyMap;
            String[] name, value;
            synchronized (this) {
                name = should_send ? this.name : null;
                value = this.value;
            }
            if (name != null) {
                initialize.clear();
                // Duplicate names collapse in the map, with the later value winning. All pairs go
                // in one writeValues call, and the batch counts as sent only after that call
                // returns.
                for (int i = 0; i < name.length; i++) {
                    if (name[i].length() > 0) {
                        initialize.put(name[i], value[i]);
                    } else {
                        fault = true;
                        sent(name);
                        return;
                    }
                }
                clientRpc.call("writeValues", initialize);
                sent(name);
            }
            if (devices != null) {
                for (int i = 0; i < devices.length; i++) {
                    // Both prefixes are six characters, so "@!HC2_x" becomes "x"; the change is
                    // made in the devices array itself, so later passes find no prefix.
                    if (devices[i].startsWith("@!HC3_") || devices[i].startsWith("@!HC2_")) {
                        devices[i] = devices[i].substring(6);
                    }
                }
                // The cast to Object makes the array a single call argument rather than the whole
                // parameter list.
                response = (HashMap<String, String>) clientRpc.call("read", (Object) devices);
            }


            // A null reply sets fault but still counts as a success below, so it resets the error
            // count.
            if (response != null) {
                listener.onEspnetReceived(checkDifferences(resultOld,response));
                fault = false;
            } else {
                fault = true;
            }
        } catch (XMLRPCException e) {
            counter++;
            listener.onConnectionError("epsnetDirect");
            e.printStackTrace();
            fault = true;

            // Five failed passes in a row switch the fallback to the direct read; each failure
            // waits 1.5 s, since false is passed.
            if (counter >= 5) {
                SharedSettingsHelper.INSTANCE.saveValueBoolean(cuRead, true);
                counter = 0;
            }

            sleepByFault(false, 1500);
            return;
        } catch (NullPointerException e) {
            counter++;
            listener.onConnectionError("epsnetDirect");
            e.printStackTrace();
            fault = true;

            if (counter >= 5) {
                SharedSettingsHelper.INSTANCE.saveValueBoolean(cuRead, true);
                counter = 0;
            }

            sleepByFault(false, 1500);
            return;
        } catch (Exception e) {
            counter++;
            listener.onConnectionError("rpcEpsnetCall nullpointer");
            e.printStackTrace();
            fault = true;

            if (counter >= 5) {
                SharedSettingsHelper.INSTANCE.saveValueBoolean(cuRead, true);
                counter = 0;
            }

            sleepByFault(false, 1500);
            return;
        }

        counter = 0;

        // A successful pass waits 500 ms.
        sleepByFault(false, 500);
    }

}

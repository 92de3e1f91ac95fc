// Stand-in for the Sunmi built-in printer service (AIDL woyou.aidlservice.jiuiv5), a device service that
// no package registry serves. Only the members the app calls. Stub.asInterface hands back the service
// that was bound when it lives in this process, else a Recording printer that keeps what it is sent and
// reports success, so a run can see the bytes the app computed.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public interface IWoyouService extends IInterface {
    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    String getPrinterSerialNo() throws RemoteException;

    String getPrinterModal() throws RemoteException;

    int updatePrinterState() throws RemoteException;

    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printText(String text, ICallback callback) throws RemoteException;

    void lineWrap(int lines, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IWoyouService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWoyouService ? (IWoyouService) local : new Recording();
        }
    }

    /** The built-in printer of this stand-in: every byte it is asked to print lands in {@link #printed}. */
    class Recording extends Stub {
        public static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        private static final byte[] ALIGN = {0x1B, 0x61};

        @Override
        public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
            synchronized (printed) {
                printed.write(data, 0, data.length);
            }
            callback.onRunResult(true);
        }

        @Override
        public String getPrinterSerialNo() {
            return "STANDIN-0001";
        }

        @Override
        public String getPrinterModal() {
            return "Built-in 58mm";
        }

        @Override
        public int updatePrinterState() {
            return 1;
        }

        @Override
        public void setAlignment(int alignment, ICallback callback) throws RemoteException {
            sendRAWData(new byte[] {ALIGN[0], ALIGN[1], (byte) alignment}, callback);
        }

        @Override
        public void printText(String text, ICallback callback) throws RemoteException {
            sendRAWData(text.getBytes(StandardCharsets.UTF_8), callback);
        }

        @Override
        public void lineWrap(int lines, ICallback callback) throws RemoteException {
            byte[] feed = new byte[Math.max(lines, 0)];
            java.util.Arrays.fill(feed, (byte) '\n');
            sendRAWData(feed, callback);
        }
    }
}

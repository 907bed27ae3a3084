/*
 * Discovers printers on the local network by browsing one DNS-SD service type through NsdManager.
 * Each found service is handed to a single-thread executor, which resolves it and waits until
 * resolving ends, so resolves never overlap. A resolved host address not seen before becomes a
 * CloudPrinter reported to the caller. The static listener and printer list are shared across
 * searches, and searchPrinter stops the previous discovery first.
 */
package com.sunmi.externalprinterlibrary2.utils;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.sunmi.externalprinterlibrary2.SearchCallback;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinter;
import com.sunmi.externalprinterlibrary2.printer.CloudPrinterBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LanHelper {
    private static NsdListener listener;
    private static final String SERVICE_TYPE = "_afpovertcp._tcp.";
    /**
     * Copy-on-write because resolve callbacks add to it while other code iterates it. Iterating
     * never throws ConcurrentModificationException.
     */
    private static List<CloudPrinter> cloudPrinters = new CopyOnWriteArrayList<>();

    public static void searchPrinter(Context context, SearchCallback searchCallback) {
        stopSearchPrinter(context);
        cloudPrinters = new CopyOnWriteArrayList<>();
        NsdManager nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        // If the NSD service is unavailable, the method returns without starting discovery or
        // reporting anything.
        if (nsdManager != null) {
            listener = new NsdListener(nsdManager, searchCallback);
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener);
        }
    }

    /**
     * When NsdManager cannot be obtained, the listener stays set, so a later call tries to stop it
     * again.
     */
    public static void stopSearchPrinter(Context context) {
        if (listener != null) {
            NsdManager nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
            if (nsdManager != null) {
                nsdManager.stopServiceDiscovery(listener);
                listener = null;
            }
        }
        cloudPrinters.clear();
    }

    /**
     * Dedupes by host address string, so two services on the same host are reported only once.
     */
    private static boolean isNewPrinter(String address) {
        for (CloudPrinter cloudPrinter : cloudPrinters) {
            if (cloudPrinter.getCloudPrinterInfo().address.equals(address)) {
                return false;
            }
        }
        return true;
    }

    private static class NsdListener implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {
        private final NsdManager nsdManager;
        /**
         * Held weakly so the statically held listener does not keep the caller's callback alive.
         * Once the callback is collected, resolved services are neither reported nor recorded.
         */
        private final WeakReference<SearchCallback> callback;
        private final ExecutorService executor;

        public NsdListener(NsdManager nsdManager, SearchCallback callback) {
            this.nsdManager = nsdManager;
            this.callback = new WeakReference<>(callback);
            this.executor = Executors.newSingleThreadExecutor();
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            System.out.println("onStartDiscoveryFailed:" + serviceType);
            // NsdManager has already dropped this listener, so a later stop must not ask for it.
            if (listener == this) {
                listener = null;
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {

        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            System.out.println("onDiscoveryStarted:" + serviceType);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            System.out.println("onDiscoveryStopped:" + serviceType);
            // Interrupts a worker waiting on a latch and drops any resolves still queued, so no
            // result arrives after discovery stops.
            executor.shutdownNow();
        }

        @Override
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
            // Resolve one service at a time; the latch keeps the single worker busy until resolving ends
            executor.submit(() -> {
                CountDownLatch finishLatch = new CountDownLatch(1);
                nsdManager.resolveService(nsdServiceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                        finishLatch.countDown();
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                        SearchCallback searchCallback = callback.get();
                        // The duplicate check runs on the resolve callback's thread, separately
                        // from the add, so the list is only as current as the last completed
                        // resolve.
                        if (isNewPrinter(nsdServiceInfo.getHost().getHostAddress()) && searchCallback != null) {
                            // Keeps the last four characters of the service name: "Office-AB12"
                            // becomes "CloudPrint_AB12". Math.max keeps shorter names whole, so
                            // "X1" becomes "CloudPrint_X1".
                            String name = "CloudPrint_" + nsdServiceInfo
                                    .getServiceName().substring(Math.max(0, nsdServiceInfo.getServiceName().length() - 4));
                            CloudPrinter cloudPrinter = CloudPrinterBuilder
                                    .buildPrinter(name, nsdServiceInfo.getHost().getHostAddress(), nsdServiceInfo.getPort());
                            searchCallback.onFound(cloudPrinter);
                            cloudPrinters.add(cloudPrinter);
                        }
                        // Both resolve outcomes must count down. Otherwise the single worker waits
                        // forever and no later service gets resolved.
                        finishLatch.countDown();
                    }
                });
                try {
                    finishLatch.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag from shutdownNow and ends the task without
                    // waiting further.
                    Thread.currentThread().interrupt();
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) {

        }

        @Override
        public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {

        }

        @Override
        public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {

        }
    }
}

/*
 * Application subclass that holds the single shared TBillConnection and the user agent used to
 * build ExoPlayer data source factories. The connection is created in onCreate. Release drops it,
 * and getBillConnection builds a new one on the next request. buildDataSourceFactory wraps the
 * HTTP factory, so the player gets HTTP loading plus the other URI kinds DefaultDataSourceFactory
 * handles, with both reporting to the same bandwidth meter.
 */
package ua.cyvetra.sweet.maxnet_ott;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

public class CustomApp extends Application
{
    protected String userAgent;
    private TBillConnection billConnection;
    private Context mContext;

    @Override
    public void onCreate()
    {
        super.onCreate();
        billConnection = new TBillConnection(this);
        mContext = this;

        // ExoPlayer's Util combines the given name with the app's version and device details into
        // the User-Agent header value.
        userAgent = Util.getUserAgent(this, "Maxnet-OTT");

    }

    /**
     * Recreates the connection after Release has cleared it. Anyone still holding the old instance
     * keeps using that old object.
     */
    public TBillConnection getBillConnection()
    {
        if(billConnection == null)
            billConnection = new TBillConnection(this);

        return billConnection;
    }

    public void Release() {

            billConnection = null;
    }

    /** Returns a {@link DataSource.Factory}. */
    public DataSource.Factory buildDataSourceFactory(
            DefaultBandwidthMeter bandwidthMeter) {
        // The HTTP factory built here handles network URIs, and the outer factory also takes
        // non-network URIs.
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    /** Returns a {@link HttpDataSource.Factory}. */
    public HttpDataSource.Factory buildHttpDataSourceFactory(
            DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    public Context getContext() { return mContext; }

}

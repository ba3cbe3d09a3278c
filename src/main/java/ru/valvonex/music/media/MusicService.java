/*
 * Runs the music playback service on top of the shared media service base. When started with an
 * intent, it reads the content info, bundles it with this service and its RPC context, and posts
 * it to the model layer as message 3001. VideoLayer in this program loads that message on a
 * background thread. The rest plugs music-specific pieces into the base class: factories for RPC
 * and ad database contexts backed by the music Database singleton, an ad flag tied to the Fvod
 * subscription state, and a VCAS binder that never binds. Several playback hooks are left empty
 * here.
 */
package ru.valvonex.music.media;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.hippoapp.asyncmvp.core.Presenter;

import java.io.IOException;

import org.json.JSONException;

import ru.valvonex.client.media.base.BaseService;
import ru.valvonex.client.media.base.IVcasBinder;
import ru.valvonex.client.media.base.RpcAvdContextFactory;
import ru.valvonex.framework.model.BaseRpcContextCreator;
import ru.valvonex.framework.model.IAdvDatabase;
import ru.valvonex.framework.model.RpcAvdContext;
import ru.valvonex.framework.model.RpcContext;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.value.MusicInfo;

public class MusicService extends BaseService<MusicInfo, MusicOutputData> {
    public static final String TAG = MusicService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void initFromIntent(final Intent intent) {
        shortContentInfoVideo = getContentInfoFromIntent(intent);
        sendDataToModel();
    }

    /**
     * Builds the model request from the content info and RPC context held in base-class fields, so
     * both must be set before this runs; initFromIntent sets the info just before calling
     * sendDataToModel.
     */
    protected MusicInputData prepareDataForModel() {
        final MusicInputData out = new MusicInputData();
        out.context = this;
        out.info = shortContentInfoVideo;
        out.rpcContext = rpcContext;
        return out;
    }

    protected void sendDataToModel() {
        MusicInputData out = prepareDataForModel();
        // 3001 is the code VideoLayer listens for; it answers the view with 3001 on success or
        // 3002 when loading throws.
        Presenter.getInst().sendModelMessage(3001, out);
    }


    @Override
    protected void processInfo(final MusicInfo info) {
    }

    @Override
    protected void initMediaPlayer() {
    }

    @Override
    protected boolean getShowAdvs() {
        // Reports ads as wanted only while the Fvod subscription is inactive.
        return !FvodController.getInstance().isFvodActive();
    }

    @Override
    protected RpcAvdContextFactory getRpcAvdContextFactory() {
        return new MovieRpcAvdContextFactory();
    }

    public static class MovieRpcAvdContextFactory implements RpcAvdContextFactory {

        @Override
        public RpcAvdContext create(final RpcContext rpcContext, final int zone) {
            return BaseRpcContextCreator.create(rpcContext, zone, Database.getInstance());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        /**
         * Lookup field the Parcelable contract requires. Since writeToParcel writes nothing,
         * unparcelling just builds a fresh factory with no state to restore; newArray throws, so
         * arrays of these factories cannot be unparcelled.
         */
        public static Parcelable.Creator<RpcAvdContextFactory> CREATOR = new Parcelable.Creator<RpcAvdContextFactory>() {

            @Override
            public RpcAvdContextFactory[] newArray(int size) {
                throw new UnsupportedOperationException();
            }

            @Override
            public RpcAvdContextFactory createFromParcel(Parcel source) {
                return new MovieRpcAvdContextFactory();
            }
        };
    }

    @Override
    protected IAdvDatabase.Factory getDatabaseFactory() {
        return new MovieDatabaseFactory();
    }

    public static class MovieDatabaseFactory implements IAdvDatabase.Factory {
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public IAdvDatabase create() {
            // Every factory hands out the same Database singleton rather than a new database.
            return Database.getInstance();
        }

        public static Parcelable.Creator<IAdvDatabase.Factory> CREATOR =
                new Parcelable.Creator<IAdvDatabase.Factory>() {
                    @Override
                    public IAdvDatabase.Factory[] newArray(int size) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public IAdvDatabase.Factory createFromParcel(Parcel source) {
                        return new MovieDatabaseFactory();
                    }
                };
    }


    @Override
    public void onQualityAutoChange() {
    }

    @Override
    protected IVcasBinder getVcasBinder() {
        return new IVcasBinder() {
            @Override
            public boolean vcasBind(String deviceId, int gmtOffset, String session) throws JSONException, IOException {
                // Always reports that binding did not happen, without any network call.
                return false;
            }
        };
    }
}

package app.version;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat$Token;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.core.util.ObjectsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AppContext;
import analytics.DataCollectionHolder;
import reporting.ErrorReporter;
import analytics.Flags;
import analytics.LogChannel;
import analytics.LogSink;
import analytics.Logger;
import analytics.Preconditions;
import analytics.ServiceHost;
import analytics.SessionManager;

import app.adapters.HomeExpandableAdapter;
import app.adapters.RecyclerItemCallback;

import binder.BaseProxy;
import binder.ParcelHelper;

import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.ui.addobservation.DateTimeActivity;
import ch.drareren.naturalist.ui.addobservation.DateTimeClickListener;
import ch.drareren.naturalist.ui.showdetails.ShowAllDetailsFragmentActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.Marker;

import checks.Checks;

import client.ActionCallback;
import client.BaseClient;
import client.ConnectionCallbacks;
import client.ConnectionFailedListener;
import client.ConnectionProgressCallbacks;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.internal.measurement.d1_2;
import com.google.android.gms.internal.measurement.i3_2;
import com.google.android.gms.internal.measurement.p0_2;
import com.google.android.gms.internal.measurement.r7;
import com.google.android.gms.internal.measurement.u9;
import com.google.android.gms.internal.measurement.z0_2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.internal.ScrimInsetsFrameLayout;
import com.google.android.material.internal.r_2;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigation.h_2;

import logging.AppLog;

import events.OnEventListener;

import googleapi.ApiConnectionCallbacks;
import googleapi.FormFieldParam;
import googleapi.ObservationCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tasks.Continuation;
import tasks.TaskCompletion;
import tasks.TaskExecutor;

import taskutil.TaskUtil;

import telemetry.TelemetryClient;
import telemetry.TelemetryServiceProxy;

/**
 * One class serves many callback roles. Each method casts target to the type it needs, so calling
 * a method whose type does not match target throws ClassCastException. Only onApplyWindowInsets
 * reads kind.
 */
public final class ServiceCallbacks implements android.support.v4.media.session.e_2, h_2, com.wdullaer.materialdatetimepicker.date.d_2, Marker, RecyclerItemCallback, ConnectionProgressCallbacks, ObservationCallback, ConnectionCallbacks, ConnectionFailedListener, ErrorReporter, Continuation, OnApplyWindowInsetsListener, com.google.android.material.button.a_2 {
   public static volatile ServiceCallbacks instance;

   public Object target;
   public int kind;

   public ServiceCallbacks(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onConnectionSuspended(int cause) {
      ((ApiConnectionCallbacks)target).onConnectionSuspended(cause);
   }

   @Override
   public final void onConnectionResult(ConnectionResult result) {
      // When o is 0, the client connects with its own scopes. Otherwise the result goes to the
      // failed listener if one is set, and is dropped if none is.
      if (result.o == 0) {
         BaseClient client = (BaseClient)target;
         client.connectService(null, client.getScopes());
      } else {
         ConnectionFailedListener listener = ((BaseClient)target).failedListener;
         if (listener != null) {
            listener.onConnectionFailed(result);
         }

      }
   }

   @Override
   public final void onConnected() {
      ((ApiConnectionCallbacks)target).onConnected();
   }

   @Override
   public final void onConnectionFailed(ConnectionResult result) {
      ((FormFieldParam)target).onConnectionFailed(result);
   }

   @Override
   public final void reportError(String name, Bundle params) {
      // Only an empty or null name is accepted. It is logged as an "_err" event stamped with the
      // wall-clock time.
      if (TextUtils.isEmpty(name)) {
         DataCollectionHolder holder = (DataCollectionHolder)target;
         long now = System.currentTimeMillis();
         holder.logEventInternal("auto", "_err", params, true, true, now);
      } else {
         throw new IllegalStateException("Unexpected call on client side");
      }
   }

   @Override
   public void onItemClick(int position, View view0)
   {
      // The id is read from the tag of the parent, which must be a RecyclerView.
      RecyclerView view = (RecyclerView)view0.getParent();
      String id_univ_in = (String) view.getTag();
      AppLog.d("Drareren", id_univ_in);
      // Only the first matching observation opens a screen, because of the break below.
      for (int i = 0;i<((HomeExpandableAdapter)target).observations.size();i++) {
         Observation observation = (Observation) ((HomeExpandableAdapter)target).observations.get(i);
         if (observation.getId_universal() == id_univ_in) {
            AppLog.d("Drareren", id_univ_in);
            Intent intent = new Intent(((HomeExpandableAdapter)target).context, ShowAllDetailsFragmentActivity.class);
            intent.putExtra("OBSERVATION_ID", observation.getId());
            // Stays 0 when the species or family lookup fails.
            long taxoGroupId = 0L;
            try
            {
               DaoSession daoSession = DaoSessionHelper.openSession(((HomeExpandableAdapter)target).context,
                       false);
               long familyId = daoSession.getSpecieDao().load(observation.getId_specie()).getId_family();
               taxoGroupId = daoSession.getFamilyDao().load(familyId).getId_taxo_group();
            } catch (Exception ex) {
               AppLog.d("Drareren", "Error in addDialogOnObservations:" + ex.getMessage());
            } finally {
               // The session is released whether or not the lookup succeeded.
               DaoSessionHelper.release();
            }


            String imageUrls_in = ((HomeExpandableAdapter)target).imageUrlsOf(i);
            String details = "";
            List<ObservationDetail> observationDetails = null;
            try {
               observationDetails = ((Observation) ((HomeExpandableAdapter)target).observations.get(i)).getObservationDetail();
            } catch (Exception ex) {
               // details stay empty
            }
            // details stays "" when there are no details or reading them failed.
            if (observationDetails != null) {
               details = ObservationUtils.getDetailListString(((HomeExpandableAdapter)target).context, String.valueOf(taxoGroupId), observationDetails);
            }

            intent.putExtra("EXTRA_PHOTO_SELECTED",true);
            intent.putExtra("PHOTO_LOCAL", false);
            intent.putExtra("PHOTO_SOURCE", imageUrls_in);

            intent.putExtra("INDIVIDUAL_DETAILS", details);

            intent.putExtra("SPECIE_ID", observation.getId_specie());
            intent.putExtra("TAXONOMIC_ID", taxoGroupId);

            intent.putExtra("LONGITUDE", observation.getLongitude());
            intent.putExtra("LATITUDE", observation.getLatitude());
            intent.putExtra("TIMESTAMP", observation.getObservated_at());
            intent.putExtra("NOTIME", observation.getNo_time());

            intent.putExtra("PLACE_NAME", observation.getPlace_name());
            intent.putExtra("LOC_PRECISION", observation.getLoc_precision());

            intent.putExtra("ESTIMATION", observation.getEstimation_code());
            intent.putExtra("QUANTITY", observation.getQuantity());

            intent.putExtra("REMARK", observation.getRemark());
            intent.putExtra("REMARK_HIDDEN", observation.getProtected_remark());

            intent.putExtra("ATLAS_CODE", observation.getAtlas_code());
            intent.putExtra("EXTRA_OBSERVER_NAME", observation.getObserver_name());
            intent.putExtra("EXTRA_OBSERVER_ID", observation.getId_observer());
            intent.putExtra("PROJECT", observation.getId_project());

            ((HomeExpandableAdapter)target).context.startActivity(intent);
            break;
         }
      }

   }

   @Override
   public void onItemLongClick()
   {
   }

   @Override
   public final void accept(ActionCallback callback, Object result) {
      TelemetryData telemetryData = (TelemetryData)target;
      BaseClient client = (TelemetryClient)callback;
      TaskCompletion completion = (TaskCompletion)result;
      // The service must be a TelemetryServiceProxy.
      BaseProxy proxy = (TelemetryServiceProxy)client.getService();

      try {
         Parcel parcel = Parcel.obtain();
         parcel.writeInterfaceToken(proxy.descriptor);
         int marker = ParcelHelper.MARKER;
         // A 0 or 1 flag comes before the data, so the reader knows whether TelemetryData follows.
         if (telemetryData == null) {
            parcel.writeInt(0);
         } else {
            parcel.writeInt(1);
            telemetryData.writeToParcel(parcel, 0);
         }

         try {
            // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is needed.
            proxy.remote.transact(1, parcel, null, 1);
         } finally {
            // Recycled even when transact throws.
            parcel.recycle();
         }

         // Reached only after a successful send. A RemoteException is rethrown unchecked and
         // leaves the completion unset.
         completion.setResult(null);
      } catch (RemoteException e) {
         throw sneakyThrow(e);
      }
   }

   @Override
   public final Object then(TaskExecutor task) {
      ArrayList list = new ArrayList();
      // Copies target into a new list, so later changes to target do not affect the result.
      list.addAll((Collection)target);
      return TaskUtil.fromList(list);
   }

   @Override
   public final boolean j(KeyEvent event) {
      try {
         ((android.support.v4.media.session.a_2)target).a(event);
      } catch (RemoteException e) {
         Log.e("MediaControllerCompat", "Dead object in dispatchMediaButtonEvent.", e);
      }

      // Always returns false, even after the event has been dispatched.
      return false;
   }

   @Override
   public final void k(int year, int month, int day) {
      ((DateTimeClickListener)target).activity.calendar.set(1, year);
      ((DateTimeClickListener)target).activity.calendar.set(2, month);
      ((DateTimeClickListener)target).activity.calendar.set(5, day);
      Calendar now = Calendar.getInstance();
      // A future date is clamped to the current instant, which also replaces the time of day.
      if (((DateTimeClickListener)target).activity.calendar.getTimeInMillis() > now.getTimeInMillis()) {
         ((DateTimeClickListener)target).activity.calendar.setTimeInMillis(now.getTimeInMillis());
      }

      DateTimeActivity activity = ((DateTimeClickListener)target).activity;
      if (activity.labelView != null) {
         activity.updateLabels();
      }
   }

   public final Set snapshotSet() {
      synchronized ((Set)target) {
         // Returns a read-only view, not a copy. The lock covers only creating the view, and later
         // reads see changes.
         return Collections.unmodifiableSet((Set)target);
      }
   }

   public final void addEventListener(OnEventListener listener) {
      d1_2 measurement = (d1_2)target;
      z0_2 wrapper;
      // The duplicate check and the add happen under one lock, so a listener is stored only once.
      synchronized (measurement.e) {
         for (int i = 0; i < measurement.e.size(); ++i) {
            // Duplicates are matched with equals on the listener and leave the list unchanged.
            if (listener.equals(((Pair)measurement.e.get(i)).first)) {
               Log.w(measurement.a, "OnEventListener already registered.");
               return;
            }
         }
         wrapper = new z0_2(listener);
         measurement.e.add(new Pair(listener, wrapper));
      }

      // Any failure of the direct registration falls through to the call to b below.
      if (measurement.h != null) {
         try {
            measurement.h.registerOnMeasurementEventListener(wrapper);
            return;
         } catch (BadParcelableException | IllegalArgumentException | IllegalStateException | NetworkOnMainThreadException | NullPointerException | SecurityException | UnsupportedOperationException | RemoteException e) {
            Log.w(measurement.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
         }
      }

      measurement.b(new p0_2(measurement, wrapper, 1));
   }

   public final Object queryMap() {
      i3_2 source = (i3_2)target;
      // A null cursor or zero rows gives an empty immutable map.
      Cursor cursor = source.a.query(source.b, i3_2.i, null, null, null);
      if (cursor == null) {
         return Collections.emptyMap();
      } else {
         try {
            int count = cursor.getCount();
            if (count == 0) {
               return Collections.emptyMap();
            }

            Map map;
            // Up to 256 rows use the compact ArrayMap. Above that, a load factor of 1 lets count
            // entries fit without a resize; for example, 300 rows get capacity 512.
            if (count <= 256) {
               map = new ArrayMap(count);
            } else {
               map = new HashMap(count, 1.0F);
            }

            while(cursor.moveToNext()) {
               // Column 0 is the key and column 1 the value. With duplicate keys, the last row
               // wins.
               map.put(cursor.getString(0), cursor.getString(1));
            }

            return map;
         } finally {
            // Closed on every path, including the early empty return.
            cursor.close();
         }
      }
   }

   public final void logEvent(int level, String message, List args, boolean fromService, boolean fromMonitor) {
      // Level 1 goes to verbose, 2 to the error family, 4 to debug, 5 to the warning family, and
      // any other level, such as 3, to info. In the error and warning families, fromService wins
      // over fromMonitor.
      int index = level - 1;
      LogChannel channel;
      if (index != 0) {
         if (index != 1) {
            if (index != 3) {
               if (index != 4) {
                  Logger logger = ((LogSink)target).runtime.logger;
                  Preconditions.checkLogger(logger);
                  channel = logger.info;
               } else if (fromService) {
                  Logger logger = ((LogSink)target).runtime.logger;
                  Preconditions.checkLogger(logger);
                  channel = logger.serviceWarning;
               } else if (!fromMonitor) {
                  Logger logger = ((LogSink)target).runtime.logger;
                  Preconditions.checkLogger(logger);
                  channel = logger.warning;
               } else {
                  Logger logger = ((LogSink)target).runtime.logger;
                  Preconditions.checkLogger(logger);
                  channel = logger.monitorWarning;
               }
            } else {
               Logger logger = ((LogSink)target).runtime.logger;
               Preconditions.checkLogger(logger);
               channel = logger.debug;
            }
         } else if (fromService) {
            Logger logger = ((LogSink)target).runtime.logger;
            Preconditions.checkLogger(logger);
            channel = logger.serviceError;
         } else if (!fromMonitor) {
            Logger logger = ((LogSink)target).runtime.logger;
            Preconditions.checkLogger(logger);
            channel = logger.error;
         } else {
            Logger logger = ((LogSink)target).runtime.logger;
            Preconditions.checkLogger(logger);
            channel = logger.monitorError;
         }
      } else {
         Logger logger = ((LogSink)target).runtime.logger;
         Preconditions.checkLogger(logger);
         channel = logger.verbose;
      }

      int size = args.size();
      // One argument is passed before the message; two or three are passed after it. Zero or more
      // than three arguments log only the message. args must not be null.
      if (size != 1) {
         if (size != 2) {
            if (size != 3) {
               channel.log(message);
            } else {
               channel.log(message, args.get(0), args.get(1), args.get(2));
            }
         } else {
            channel.log(message, args.get(0), args.get(1));
         }
      } else {
         Object arg = args.get(0);
         channel.log(arg, message);
      }
   }

   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
      switch(kind) {
         case 24: {
            AppBarLayout appBar = (AppBarLayout)target;
            WindowInsetsCompat newInsets;
            // Insets are stored only when the bar fits system windows; otherwise null is stored.
            if (ViewCompat.getFitsSystemWindows(appBar)) {
               newInsets = insets;
            } else {
               newInsets = null;
            }

            // Drawing and layout are redone only when the stored value changes.
            if (!ObjectsCompat.equals(appBar.t, newInsets)) {
               appBar.t = newInsets;
               boolean draws;
               if (appBar.H != null && appBar.getTopInset() > 0) {
                  draws = true;
               } else {
                  draws = false;
               }

               appBar.setWillNotDraw(draws ^ true);
               appBar.requestLayout();
            }

            // Returned unconsumed, so children still receive the insets.
            return insets;
         }
         default: {
            ScrimInsetsFrameLayout layout = (ScrimInsetsFrameLayout)target;
            // The Rect is created once and then reused.
            if (layout.o == null) {
               layout.o = new Rect();
            }

            ((ScrimInsetsFrameLayout)target).o.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // target must also be a NavigationView here.
            r_2 presenter = ((NavigationView)(ScrimInsetsFrameLayout)target).v;
            int insetTop = insets.getSystemWindowInsetTop();
            // a() runs only when the top inset changes.
            if (presenter.N != insetTop) {
               presenter.N = insetTop;
               presenter.a();
            }

            presenter.n.setPadding(0, presenter.n.getPaddingTop(), 0, insets.getSystemWindowInsetBottom());
            ViewCompat.dispatchApplyWindowInsets(presenter.o, insets);
            boolean willNotDraw;
            if (insets.hasSystemWindowInsets() && ((ScrimInsetsFrameLayout)target).n != null) {
               willNotDraw = false;
            } else {
               willNotDraw = true;
            }

            ((ScrimInsetsFrameLayout)target).setWillNotDraw(willNotDraw);
            ViewCompat.postInvalidateOnAnimation((View)target);
            // Consumed here, after being dispatched explicitly to presenter.o.
            return insets.consumeSystemWindowInsets();
         }
      }
   }

   public final void checkForegroundSession() {
      ((SessionManager)target).checkThread();
      AppContext appContext = ((SessionManager)target).runtime.appContext;
      Preconditions.checkStore(appContext);
      // Acts only when the session has expired. The new-session flag is set even when no session
      // starts here.
      if (appContext.isSessionExpired(System.currentTimeMillis())) {
         AppContext appContext1 = ((SessionManager)target).runtime.appContext;
         Preconditions.checkStore(appContext1);
         appContext1.newSession.set(true);
         ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
         ActivityManager.getMyMemoryState(info);
         // 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND. In the background, the flag stays
         // set for handleSessionTimeout to act on.
         if (info.importance == 100) {
            Logger logger = ((SessionManager)target).runtime.logger;
            Preconditions.checkLogger(logger);
            logger.debug.log("Detected application was in foreground");
            this.startSession(false, System.currentTimeMillis());
         }
      }
   }

   public final void handleSessionTimeout(boolean includeAib, long timestamp) {
      ((SessionManager)target).checkThread();
      ((SessionManager)target).checkInitialized();
      AppContext appContext = ((SessionManager)target).runtime.appContext;
      Preconditions.checkStore(appContext);
      // Expiry is judged before lastActive is updated below, so it compares against the previous
      // activity.
      if (appContext.isSessionExpired(timestamp)) {
         AppContext appContext1 = ((SessionManager)target).runtime.appContext;
         Preconditions.checkStore(appContext1);
         appContext1.newSession.set(true);
         u9.c();
         if (((SessionManager)target).runtime.config.getBoolean(null, Flags.RESET_ON_TIMEOUT)) {
            ((SessionManager)target).runtime.getSessionHandler().onSessionTimeout();
         }
      }

      AppContext appContext2 = ((SessionManager)target).runtime.appContext;
      Preconditions.checkStore(appContext2);
      appContext2.lastActive.set(timestamp);
      AppContext appContext3 = ((SessionManager)target).runtime.appContext;
      Preconditions.checkStore(appContext3);
      // Also starts a session for a flag left set by checkForegroundSession.
      if (appContext3.newSession.get()) {
         this.startSession(includeAib, timestamp);
      }
   }

   public final void startSession(boolean includeAib, long timestamp) {
      ((SessionManager)target).checkThread();
      // When disabled, nothing changes, not even lastActive.
      if (!((SessionManager)target).runtime.isEnabled()) {
         return;
      }
      AppContext appContext = ((SessionManager)target).runtime.appContext;
      Preconditions.checkStore(appContext);
      appContext.lastActive.set(timestamp);
      long elapsedRealtime = SystemClock.elapsedRealtime();
      Logger logger = ((SessionManager)target).runtime.logger;
      Preconditions.checkLogger(logger);
      Long elapsed = elapsedRealtime;
      logger.debug.log(elapsed, "Session started, time");
      // Seconds since the epoch; for example, 12345678 ms gives 12345.
      Long sessionId = timestamp / 1000L;
      DataCollectionHolder frontend = ((SessionManager)target).runtime.frontend;
      Preconditions.checkFrontend(frontend);
      frontend.setUserProperty(timestamp, sessionId, "auto", "_sid");
      AppContext appContext1 = ((SessionManager)target).runtime.appContext;
      Preconditions.checkStore(appContext1);
      long sessionIdValue = sessionId;
      appContext1.sessionId.set(sessionIdValue);
      AppContext appContext2 = ((SessionManager)target).runtime.appContext;
      Preconditions.checkStore(appContext2);
      // Cleared before the "_s" event is logged.
      appContext2.newSession.set(false);
      Bundle params = new Bundle();
      params.putLong("_sid", sessionId);
      // "_aib" requires both the flag and the caller's request.
      if (((SessionManager)target).runtime.config.getBoolean(null, Flags.ADD_AIB) && includeAib) {
         params.putLong("_aib", 1L);
      }

      DataCollectionHolder frontend1 = ((SessionManager)target).runtime.frontend;
      Preconditions.checkFrontend(frontend1);
      frontend1.logEvent(timestamp, params, "auto", "_s");
      r7.o.n.a();
      if (((SessionManager)target).runtime.config.getBoolean(null, Flags.SEND_SSR)) {
         AppContext appContext3 = ((SessionManager)target).runtime.appContext;
         Preconditions.checkStore(appContext3);
         String referrer = appContext3.referrer.get();
         // "_ssr" is sent only when the flag is on and a referrer is stored.
         if (!TextUtils.isEmpty(referrer)) {
            Bundle referrerParams = new Bundle();
            referrerParams.putString("_ffr", referrer);
            DataCollectionHolder frontend2 = ((SessionManager)target).runtime.frontend;
            Preconditions.checkFrontend(frontend2);
            frontend2.logEvent(timestamp, referrerParams, "auto", "_ssr");
         }
      }
   }

   public ServiceCallbacks(ServiceHost host) {
      this.kind = 19;
      // host must not be null.
      Checks.checkNotNull(host);
      this.target = host;
   }

   public ServiceCallbacks(Context context) {
      this.kind = 9;
      // "mounted" is Environment.MEDIA_MOUNTED. Without external storage, the cache directory is
      // used.
      if (Environment.getExternalStorageState().equals("mounted")) {
         this.target = new File(context.getExternalFilesDir("mounted"), "LazyList");
      } else {
         this.target = context.getCacheDir();
      }

      // The directory is created if it is missing.
      if (!((File)this.target).exists()) {
         ((File)this.target).mkdirs();
      }

   }

   public ServiceCallbacks(int kind) {
      this.kind = kind;
      // Kind 11 has no target, 17 gets a HashMap, and any other kind gets a HashSet.
      if (kind != 11) {
         if (kind != 17) {
            this.target = new HashSet();
         } else {
            this.target = new HashMap();
         }
      } else {
         this.target = null;
      }

   }

   public ServiceCallbacks(MaterialButtonToggleGroup group) {
      // Uses kind 25 with the group as target.
      this((Object)group, 25);
   }

   public ServiceCallbacks(MediaSessionCompat$Token token) {
      this.kind = 1;
      this.target = android.support.v4.media.session.b.a((IBinder)token.n);
   }

   /** Rethrows a checked exception without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so the original exception is thrown unchanged. The
      // return type only lets callers write throw.
      throw (T) thrown;
   }
}

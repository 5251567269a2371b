/*
 * Four-slot holder whose fields storage, backend, name and parent mean something different for
 * each constructor, and whose methods each assume one of those layouts. In the preference layout,
 * a default-parameter Bundle is cached in backend and stored in SharedPreferences as a JSON array.
 * In the scope layout, contexts form a chain through storage, and name lookups walk outward along
 * it. In the queue layouts, each scheduled callable is chained after the task kept in backend.
 * Calling a method on an instance built for another layout fails at one of its casts.
 */
package analytics;

import crashreport.MemoryRegion;
import crashreport.DeviceInfo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.version.ServiceCallbacks;

import callbacks.TaskCallback;

import ch.drareren.naturalist.ui.addobservation.DeferredActionRunnable;

import com.google.android.gms.internal.measurement.c3_2;
import com.google.android.gms.internal.measurement.k3_2;
import com.google.android.gms.internal.measurement.m_2;
import com.google.android.gms.internal.measurement.n_2;
import com.google.android.gms.internal.measurement.o_2;
import com.google.android.gms.internal.measurement.ta;
import com.google.android.gms.internal.measurement.z7;
import com.google.protobuf.v1_2;
import com.google.protobuf.z1_2;

import guards.Guards;

import handlers.MessageCallback;

import tracking.Preconditions;
import tracking.AppComponents;
import tracking.AppContext;

import tasks.Task;
import tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import listeners.ContextListener;

import logging.AppLog;

import validation.Checks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scheduling.QueueContinuation;
import scheduling.QueueDefaults;

import taskutil.TaskFactory;

public final class EvaluationContext {

    public static EvaluationContext current;

    /**
     * Enclosing context in the scope layout, executor in the queue layouts, default Bundle in the
     * preference layout, baseAddress for buildMemoryRegion and platform for buildDeviceInfo.
     */
    public Object storage;

    /**
     * k3_2 used for evaluation in the scope layout, cached Bundle in the preference layout, and
     * tail of the task chain in the queue layout built with 7; size or buildVersion for the
     * builders.
     */
    public Object backend;

    /**
     * This scope's own name-to-value map, the AppContext in the preference layout, or the lock
     * object the scheduling methods synchronize on.
     */
    public Object name;

    /**
     * Names that setValue and setOwnValue refuse to write in the scope layout; the preference key
     * in the preference layout.
     */
    public Object parent;

    /**
     * Preference layout: storage starts as an empty Bundle that loadBundleFromPrefs falls back to
     * when nothing usable is stored, and backend stays null until the first load or save.
     */
    public EvaluationContext(AppContext appContext) {
        this.name = appContext;
        Checks.checkNotEmpty("default_event_parameters");
        this.parent = "default_event_parameters";
        this.storage = new Bundle();
    }

    /**
     * Scope layout with empty own and read-only maps; a null parentContext makes this a root,
     * where resolveName throws and hasName returns false once the chain ends.
     */
    public EvaluationContext(EvaluationContext parentContext, k3_2 interpreter) {
        this.name = new HashMap();
        this.parent = new HashMap();
        this.storage = parentContext;
        this.backend = interpreter;
    }

    public EvaluationContext(String str, String str2, StackTraceElement[] stackTraceElementArr, EvaluationContext cause) {
        this.parent = str;
        this.storage = str2;
        this.backend = stackTraceElementArr;
        this.name = cause;
    }

    public EvaluationContext(v1_2 instance, z1_2 schema, Object value) {
        this.storage = instance;
        this.backend = "";
        this.name = schema;
        this.parent = value;
    }

    /**
     * The ContextListener is built around this instance and registered on serviceCallbacks as part
     * of construction; storage starts as an empty HashSet.
     */
    public EvaluationContext(ServiceCallbacks serviceCallbacks, TaskCallback taskCallback) {
        this.backend = taskCallback;
        this.name = serviceCallbacks;
        ContextListener listener = new ContextListener(this, 0);
        this.parent = listener;
        serviceCallbacks.addEventListener(listener);
        this.storage = new HashSet();
    }

    /**
     * i chooses between two queue layouts. For any value but 7, backend and name are empty lists
     * and parent starts at QueueDefaults.INITIAL, with the executor in storage.
     */
    public EvaluationContext(Executor executor, int i) {
        if (i != 7) {
            this.backend = new ArrayList();
            this.name = new ArrayList();
            this.parent = QueueDefaults.INITIAL;
            this.storage = executor;
            return;
        }
        // For 7, backend starts as an already completed task so the first scheduled call has
        // something to chain after, name becomes the lock for scheduleCall, parent a ThreadLocal,
        // and one DeferredActionRunnable is posted to the executor right away.
        this.backend = TaskFactory.completed(null);
        this.name = new Object();
        this.parent = new ThreadLocal();
        this.storage = executor;
        executor.execute(new DeferredActionRunnable(this, 17));
    }

    /**
     * i picks the layout: 1 sets up an interpreter, 4 a main-thread Handler, 8 and 9 leave every
     * field null, and any other value leaves an empty list in backend with storage and name null.
     */
    public EvaluationContext(int i) {
        if (i == 1) {
            // For 1, storage holds a new k3_2, name a root scope over it and backend a child of
            // that root, so names bound in the root are found from the child through resolveName.
            // The root gets a "require" binding backed by the ServiceCallbacks in parent,
            // "internal.platform" is added to its factories, and "runtime.counter" starts at 0.0.
            k3_2 interpreter = new k3_2(18);
            this.storage = interpreter;
            EvaluationContext root = new EvaluationContext(null, interpreter);
            this.name = root;
            this.backend = root.createChild();
            ServiceCallbacks serviceCallbacks = new ServiceCallbacks(17);
            this.parent = serviceCallbacks;
            ((EvaluationContext) this.name).setValue("require", new ta(serviceCallbacks));
            ServiceCallbacks registered = (ServiceCallbacks) this.parent;
            Callable callable = z7::new;
            ((Map) registered.factories).put("internal.platform", callable);
            ((EvaluationContext) this.name).setValue("runtime.counter", new com.google.android.gms.internal.measurement.g_2(Double.valueOf(0.0d)));
            return;
        }
        if (i != 4) {
            if (i != 8 && i != 9) {
                this.storage = null;
                this.backend = new ArrayList();
                this.name = null;
                this.parent = "";
                return;
            }
            return;
        }
        // For 4, storage is a plain lock object and backend a Handler on the main looper whose
        // messages go to a MessageCallback holding this instance.
        this.storage = new Object();
        this.backend = new Handler(Looper.getMainLooper(), new MessageCallback(this));
    }

    /**
     * storage, backend and parent are required while name may be null. Each missing one adds its
     * label to str, so with only backend null the exception reads "Missing required properties:
     * size" and nothing is built.
     */
    public final MemoryRegion buildMemoryRegion() {
        String str = ((Long) this.storage) == null ? " baseAddress" : "";
        if (((Long) this.backend) == null) {
            str = str.concat(" size");
        }
        if (((String) this.parent) == null) {
            str = android.support.v4.media.f_2.l(str, " name");
        }
        if (str.isEmpty()) {
            return new MemoryRegion((Long) this.storage, (Long) this.backend, (String) this.parent, (String) this.name);
        }
        throw new IllegalStateException("Missing required properties:".concat(str));
    }

    /**
     * All four slots are required: storage platform, parent version, backend buildVersion and name
     * jailbroken. With only parent null, str is " version" and the message is "Missing required
     * properties: version".
     */
    public final DeviceInfo buildDeviceInfo() {
        String str = ((Integer) this.storage) == null ? " platform" : "";
        if (((String) this.parent) == null) {
            str = str.concat(" version");
        }
        if (((String) this.backend) == null) {
            str = android.support.v4.media.f_2.l(str, " buildVersion");
        }
        if (((Boolean) this.name) == null) {
            str = android.support.v4.media.f_2.l(str, " jailbroken");
        }
        if (str.isEmpty()) {
            return new DeviceInfo((Integer) this.storage, (String) this.parent, (String) this.backend, ((Boolean) this.name));
        }
        throw new IllegalStateException("Missing required properties:".concat(str));
    }

    public final void wakeWaiters() {
        synchronized (this.storage) {
            android.support.v4.media.f_2.v(this.name);
        }
    }

    /**
     * The callable is wrapped in a TaskCallback and chained after the current tail on the executor
     * in storage, then backend moves on to a continuation of that task. Holding the name lock
     * makes reading and replacing the tail one step, so two concurrent calls never chain after the
     * same tail. The caller gets the task itself, not the continuation.
     */
    public final Task scheduleCall(Callable callable) {
        synchronized (this.name) {
            Task task = ((TaskExecutor) this.backend).chain((Executor) this.storage, new TaskCallback(3, this, callable));
            this.backend = task.chain((Executor) this.storage, new QueueContinuation(this, 4));
            return task;
        }
    }

    /**
     * Differs from scheduleCall only in using chainTask for the first link; the tail is moved on
     * in the same way.
     */
    public final Task scheduleCallAsync(Callable callable) {
        synchronized (this.name) {
            Task task = ((TaskExecutor) this.backend).chainTask((Executor) this.storage, new TaskCallback(3, this, callable));
            this.backend = task.chain((Executor) this.storage, new QueueContinuation(this, 4));
            return task;
        }
    }

    /**
     * Loads at most once: while backend is null, the JSON array under the parent key is read, and
     * each {n, t, v} entry goes into a new Bundle as a string, double or long according to t. A
     * bad entry is logged and dropped while the rest still load. If nothing is stored, or the
     * array itself cannot be parsed, the default Bundle in storage is cached and returned. Later
     * calls return the cache without reading preferences.
     */
    public final Bundle loadBundleFromPrefs() {
        JSONObject jSONObject;
        Bundle bundle;
        if (((Bundle) this.backend) == null) {
            String string = ((AppContext) this.name).preferences().getString((String) this.parent, null);
            if (string != null) {
                try {
                    Bundle bundle2 = new Bundle();
                    JSONArray jSONArray = new JSONArray(string);
                    for (int i = 0; i < jSONArray.length(); i++) {
                        try {
                            jSONObject = jSONArray.getJSONObject(i);
                            String string2 = jSONObject.getString("n");
                            String string3 = jSONObject.getString("t");
                            // c stays 65535 for any other t; 115, 100 and 108 are the hash codes
                            // of "s", "d" and "l", and each match is confirmed with equals.
                            char c = 65535;
                            int hashCode = string3.hashCode();
                            if (hashCode != 100) {
                                if (hashCode != 108) {
                                    if (hashCode == 115 && string3.equals("s")) {
                                        c = 0;
                                    }
                                } else if (string3.equals("l")) {
                                    c = 2;
                                }
                            } else if (string3.equals("d")) {
                                c = 1;
                            }
                            if (c == 0) {
                                bundle2.putString(string2, jSONObject.getString("v"));
                            } else if (c != 1) {
                                if (c != 2) {
                                    AppComponents components = ((AppContext) this.name).owner.components;
                                    Preconditions.ensureInitialized(components);
                                    // An unknown type is only logged, so that entry is left out
                                    // while the loop goes on.
                                    components.warn.logValue(string3, "Unrecognized persisted bundle type. Type");
                                } else {
                                    // A v of "42" becomes putLong(n, 42L); a v such as "4.2"
                                    // throws NumberFormatException and is dropped by the catch
                                    // below.
                                    bundle2.putLong(string2, Long.parseLong(jSONObject.getString("v")));
                                }
                            } else {
                                bundle2.putDouble(string2, Double.parseDouble(jSONObject.getString("v")));
                            }
                        } catch (JSONException | NumberFormatException unused) {
                            AppComponents components = ((AppContext) this.name).owner.components;
                            Preconditions.ensureInitialized(components);
                            components.warn.log("Error reading value from SharedPreferences. Value dropped");
                        }
                    }
                    this.backend = bundle2;
                } catch (JSONException unused2) {
                    AppComponents components = ((AppContext) this.name).owner.components;
                    Preconditions.ensureInitialized(components);
                    components.warn.log("Error loading bundle from SharedPreferences. Values will be lost");
                }
            }
            if (((Bundle) this.backend) == null) {
                bundle = (Bundle) this.storage;
                this.backend = bundle;
            }
        }
        return (Bundle) this.backend;
    }

    /**
     * Reads storage as a k3_2 and name as a context, as set up by the constructor given 1. Each
     * statement is converted by AppLog.convertStatement, and o_2 or m_2 results are passed with
     * context to j. Only the last statement's result is returned, or n_2.a when statements is
     * empty.
     */
    public final n_2 evaluateStatements(EvaluationContext context, c3_2... statements) {
        n_2 result = n_2.a;
        for (c3_2 statement : statements) {
            result = AppLog.convertStatement(statement);
            Guards.requireNonNull((EvaluationContext) this.name);
            if ((result instanceof o_2) || (result instanceof m_2)) {
                result = ((k3_2) this.storage).j(context, result);
            }
        }
        return result;
    }

    /**
     * The child shares this scope's k3_2 and sees its names through resolveName and hasName.
     */
    public final EvaluationContext createChild() {
        return new EvaluationContext(this, (k3_2) this.backend);
    }

    /**
     * Evaluation runs with this scope passed as the context, so the result depends on where in the
     * chain it is called.
     */
    public final n_2 evaluateValue(n_2 value) {
        return ((k3_2) this.backend).j(this, value);
    }

    /**
     * Writes the bundle under the parent key in the format loadBundleFromPrefs reads. A null or
     * empty bundle removes the key instead. The write uses apply, so backend holds the new bundle
     * at once while the disk write completes later.
     */
    public final void saveBundleToPrefs(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        SharedPreferences.Editor editor = ((AppContext) this.name).preferences().edit();
        if (bundle.size() == 0) {
            editor.remove((String) this.parent);
        } else {
            String str = (String) this.parent;
            JSONArray jSONArray = new JSONArray();
            for (String str2 : bundle.keySet()) {
                Object obj = bundle.get(str2);
                if (obj != null) {
                    try {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("n", str2);
                        // v is always text: a Double 1.5 is stored as "1.5" and parsed back with
                        // Double.parseDouble on load.
                        jSONObject.put("v", obj.toString());
                        if (obj instanceof String) {
                            jSONObject.put("t", "s");
                        } else if (obj instanceof Long) {
                            jSONObject.put("t", "l");
                        } else {
                            if (!(obj instanceof Double)) {
                                AppComponents components = ((AppContext) this.name).owner.components;
                                Preconditions.ensureInitialized(components);
                                components.warn.logValue(obj.getClass(), "Cannot serialize bundle value to SharedPreferences. Type");
                                // continue skips jSONArray.put, so a value that is not a String,
                                // Long or Double leaves no entry.
                                continue;
                            }
                            jSONObject.put("t", "d");
                        }
                        jSONArray.put(jSONObject);
                    } catch (JSONException e) {
                        AppComponents components = ((AppContext) this.name).owner.components;
                        Preconditions.ensureInitialized(components);
                        components.warn.logValue(e, "Cannot serialize bundle value to SharedPreferences");
                    }
                }
            }
            editor.putString(str, jSONArray.toString());
        }
        editor.apply();
        // The cache keeps the given bundle, including values that were not persisted; a null
        // argument caches an empty Bundle.
        this.backend = bundle;
    }

    /**
     * Evaluates the block's elements in the order of the indexes from p(), returning the last
     * result, or n_2.a for an empty block; it stops at the first result that is an f_2 and returns
     * that one.
     */
    public final n_2 evaluateBlock(com.google.android.gms.internal.measurement.d_2 block) {
        n_2 result = n_2.a;
        Iterator iterator = block.p();
        while (iterator.hasNext()) {
            int index = ((Integer) iterator.next()).intValue();
            result = ((k3_2) this.backend).j(this, block.n(index));
            if (result instanceof com.google.android.gms.internal.measurement.f_2) {
                break;
            }
        }
        return result;
    }

    /**
     * The own map is checked first and then the enclosing contexts in turn, so the nearest
     * definition wins; a name missing from the whole chain throws, for example "x is not defined".
     */
    public final n_2 resolveName(String str) {
        if (((Map) this.name).containsKey(str)) {
            return (n_2) ((Map) this.name).get(str);
        }
        EvaluationContext parentContext = (EvaluationContext) this.storage;
        if (parentContext != null) {
            return parentContext.resolveName(str);
        }
        throw new IllegalArgumentException(String.format("%s is not defined", str));
    }

    /**
     * Writes only to this scope and never to an enclosing one, so it can shadow an outer name;
     * names in the parent map are left as they are, and null removes the local entry instead of
     * storing null.
     */
    public final void setOwnValue(String str, n_2 value) {
        if (((Map) this.parent).containsKey(str)) {
            return;
        }
        if (value == null) {
            ((Map) this.name).remove(str);
        } else {
            ((Map) this.name).put(str, value);
        }
    }

    /**
     * If this scope lacks the name but an enclosing one has it, the write goes to that outer
     * scope, which applies its own read-only check. Otherwise the name is written or, for null,
     * removed locally, unless it is listed in the parent map. Example: with x bound only in the
     * root, setValue("x", v) on a child changes the root's x.
     */
    public final void setValue(String str, n_2 value) {
        if (!((Map) this.name).containsKey(str)) {
            EvaluationContext parentContext = (EvaluationContext) this.storage;
            if (parentContext != null && parentContext.hasName(str)) {
                ((EvaluationContext) this.storage).setValue(str, value);
                return;
            }
        }
        if (((Map) this.parent).containsKey(str)) {
            return;
        }
        if (value == null) {
            ((Map) this.name).remove(str);
        } else {
            ((Map) this.name).put(str, value);
        }
    }

    /**
     * Also decides, inside setValue, whether an assignment goes to an enclosing scope.
     */
    public final boolean hasName(String str) {
        if (((Map) this.name).containsKey(str)) {
            return true;
        }
        EvaluationContext parentContext = (EvaluationContext) this.storage;
        if (parentContext != null) {
            return parentContext.hasName(str);
        }
        return false;
    }
}

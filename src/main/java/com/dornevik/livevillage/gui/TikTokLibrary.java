/*
 * Loads the optional TikTokLiveJava library by reflection and relays a live stream's gifts and
 * status messages to a TikTokListener. entryClass looks up the entry class once per run, first
 * through this mod's class loader and then through a URLClassLoader over the jars in the expected
 * folder, and caches both the class and a description in static fields. connect builds a client
 * with the static newClient, registers Proxy handlers for onConnected and onGift, and starts
 * buildAndConnectAsync. A fresh token object in session marks the current connection; callbacks
 * and late completions compare against it, so disconnect or a new connect silences the old one.
 */
package com.dornevik.livevillage.gui;

import com.dornevik.livevillage.ModCommon;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * Puente con TikTokLiveJava, que es opcional: se busca en el classpath o en los
 * .jar de {@link #getExpectedFolder()} y se usa por reflexión. Los regalos del
 * directo llegan al oyente en el hilo del juego.
 */
public final class TikTokLibrary {

    /** Lo que el cliente hace con cada regalo y con los avisos de la conexión. */
    public interface TikTokListener {
        /**
         * coins is the gift's diamond cost and repeatCount its combo, as read in gift(); it is
         * called on the game thread through post.
         */
        void onGift(long giftId, String gift, int coins, int repeatCount, String user);

        /**
         * Usually called on the game thread, but connect calls it directly on the caller's thread
         * when the library is missing or reflection fails.
         */
        void onMessage(String text);
    }

    private static final String ENTRY = "io.github.jwdeveloper.tiktok.TikTokLive";
    /** La clase de entrada, una vez buscada (null si no está); result dice dónde. */
    private static Class<?> entry;
    /**
     * Non-null once a lookup has run, whether or not it found the class; entryClass uses it as the
     * "already searched" flag.
     */
    private static String result;

    private final TikTokListener listener;
    /** La conexión en curso (null: sin conectar); los avisos de una conexión vieja se ignoran. */
    private volatile Object session;
    /**
     * The connected client, set only when the current session's future succeeds; it is guarded by
     * this object's monitor.
     */
    private Object client;
    private String username = "";

    public TikTokLibrary(TikTokListener listener) {
        this.listener = listener;
    }

    /** Carpeta donde dejar los .jar de TikTokLiveJava: config/livevillage/tiktok. */
    public static Path getExpectedFolder() {
        // If dataPath throws a RuntimeException, the relative folder "config" is used instead; in
        // both cases livevillage/tiktok is appended below it.
        Path config;
        try {
            config = ModCommon.dataPath();
        } catch (RuntimeException e) {
            config = null;
        }
        return (config != null ? config : Path.of("config")).resolve("livevillage").resolve("tiktok");
    }

    public static boolean isAvailable() {
        return entryClass() != null;
    }

    public static String getResult() {
        entryClass();
        return result;
    }

    /** Se busca una vez por partida: los .jar nuevos cuentan al reiniciar Minecraft. */
    private static synchronized Class<?> entryClass() {
        // Cached result: a failed search returns the cached null here without scanning the folder
        // again.
        if (result != null) return entry;
        try {
            // initialize=true runs the class's static setup now; a LinkageError (class present but
            // a dependency missing) falls through to the folder search.
            entry = Class.forName(ENTRY, true, TikTokLibrary.class.getClassLoader());
            result = "en el classpath";
            return entry;
        } catch (ClassNotFoundException | LinkageError ignored) {
        }
        Path folder = getExpectedFolder();
        List<Path> jars;
        // A missing folder makes Files.list throw, which leaves the jar list empty; sorting gives
        // the class loader a stable jar order.
        try (Stream<Path> files = Files.list(folder)) {
            jars = files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        } catch (IOException e) {
            jars = List.of();
        }
        if (jars.isEmpty()) {
            result = "no encontrada: ni en el classpath ni .jar en " + folder;
            return null;
        }
        try {
            URL[] urls = new URL[jars.size()];
            for (int i = 0; i < urls.length; i++) urls[i] = jars.get(i).toUri().toURL();
            // The mod's class loader is the parent, so classes shared with the game still resolve
            // from there.
            entry = Class.forName(ENTRY, true, new URLClassLoader(urls, TikTokLibrary.class.getClassLoader()));
            // Example: two jars found gives "2 jar(s) en <folder>".
            result = jars.size() + " jar(s) en " + folder;
        } catch (Exception | LinkageError e) {
            result = "no encontrada: " + jars.size() + " jar(s) en " + folder + " pero sin " + ENTRY;
        }
        return entry;
    }

    /** Conecta con el directo de @user; los regalos van al oyente mientras dure. */
    public synchronized void connect(String user) {
        // Any earlier connection is dropped first; user must not be null, and a leading "@" is
        // stripped, so "@name" becomes "name".
        disconnect();
        username = user.startsWith("@") ? user.substring(1) : user;
        Class<?> live = entryClass();
        if (live == null) {
            listener.onMessage("Libreria de TikTok no disponible (" + result + ").");
            return;
        }
        String who = username;
        // A new identity token; every callback below keeps working only while session is still
        // this object.
        Object mine = new Object();
        session = mine;
        try {
            // newClient is a static method, hence the null target.
            Object builder = live.getMethod("newClient", String.class).invoke(null, who);
            handle(builder, "onConnected", event -> {
                if (session == mine) post(() -> listener.onMessage("Conectado a @" + who + "."));
            });
            handle(builder, "onGift", event -> {
                // The gift is read on the library's thread, and only the listener call is posted.
                if (session == mine) gift(event);
            });
            CompletableFuture<?> future = (CompletableFuture<?>) builder.getClass()
                    .getMethod("buildAndConnectAsync").invoke(builder);
            // If the future is already complete, this runs right away on this thread; the nested
            // synchronized just re-enters the monitor connect already holds.
            future.whenComplete((liveClient, error) -> {
                synchronized (this) {
                    if (session != mine) {
                        // Superseded by disconnect or a newer connect: the client that arrived
                        // late is closed rather than kept.
                        if (liveClient != null) close(liveClient);
                    } else if (error == null) {
                        client = liveClient;
                    } else {
                        // A failed connection clears the session, so isConnected turns false
                        // again.
                        session = null;
                        post(() -> listener.onMessage("No pude conectar con @" + who + ": " + reason(error)));
                    }
                }
            });
        } catch (Exception e) {
            // Reflection failed before any callback existed, so the session is cleared and the
            // listener is told directly.
            session = null;
            listener.onMessage("No pude conectar con @" + who + ": " + reason(e));
        }
    }

    /**
     * Clearing session first turns the old connection's callbacks into no-ops; a connection still
     * pending has no client yet and is closed by its own whenComplete.
     */
    public synchronized void disconnect() {
        session = null;
        if (client != null) close(client);
        client = null;
    }

    /**
     * True from the start of connect until disconnect or a failure, including while the connection
     * is still pending.
     */
    public boolean isConnected() {
        return session != null;
    }

    public String getUsername() {
        return username;
    }

    /** Un regalo del directo: id, nombre, monedas, repeticiones y quien lo manda. */
    private void gift(Object event) throws ReflectiveOperationException {
        // Number casts accept int and long getters alike; String.valueOf turns a null name into
        // "null".
        Object gift = get(event, "getGift");
        long id = ((Number) get(gift, "getId")).longValue();
        String name = String.valueOf(get(gift, "getName"));
        int coins = ((Number) get(gift, "getDiamondCost")).intValue();
        int combo = ((Number) get(event, "getCombo")).intValue();
        String user = String.valueOf(get(get(event, "getUser"), "getName"));
        post(() -> listener.onGift(id, name, coins, combo, user));
    }

    /**
     * Lets handlers throw reflective exceptions; a checked exception escaping a proxy method whose
     * interface does not declare it reaches the library as an UndeclaredThrowableException.
     */
    private interface EventHandler {
        void accept(Object event) throws ReflectiveOperationException;
    }

    /** Registra en el builder un manejador (la interfaz funcional de la libreria, hecha con Proxy). */
    private static void handle(Object builder, String method, EventHandler handler) throws ReflectiveOperationException {
        // Picks the first public one-argument method with that name; its parameter type is the
        // library's handler interface, which the proxy implements.
        for (Method m : builder.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != 1) continue;
            Class<?> type = m.getParameterTypes()[0];
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, call, args) ->
                    switch (call.getName()) {
                        // equals, hashCode and toString are answered here, so the library can
                        // store or print the proxy without the handler running.
                        case "equals" -> self == args[0];
                        case "hashCode" -> System.identityHashCode(self);
                        case "toString" -> "LiveVillage " + method;
                        default -> {
                            // The event is the last argument; a handler called as (client, event)
                            // passes args[1].
                            handler.accept(args[args.length - 1]);
                            yield null;
                        }
                    });
            m.invoke(builder, proxy);
            return;
        }
        // No matching method: connect catches this and reports it as a connection failure.
        throw new NoSuchMethodException(method);
    }

    private void close(Object liveClient) {
        try {
            liveClient.getClass().getMethod("disconnect").invoke(liveClient);
        } catch (Exception e) {
            // A failed disconnect is reported to the listener on the game thread; the client is
            // dropped anyway.
            post(() -> listener.onMessage("Error al desconectar: " + reason(e)));
        }
    }

    private static Object get(Object target, String getter) throws ReflectiveOperationException {
        return target.getClass().getMethod(getter).invoke(target);
    }

    /** Al hilo del juego: la libreria avisa desde los suyos. */
    private static void post(Runnable task) {
        // Hands the task to the Minecraft client's thread, since the library calls back from its
        // own threads.
        Minecraft.getInstance().execute(task);
    }

    private static String reason(Throwable error) {
        // Unwraps the reflection and future wrappers down to the library's own exception; for
        // example, an IllegalStateException("x") wrapped in an InvocationTargetException gives
        // "x".
        while ((error instanceof InvocationTargetException || error instanceof CompletionException)
                && error.getCause() != null) {
            error = error.getCause();
        }
        // A null message falls back to toString, which still names the exception class.
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }
}

package it.torvirel.app;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Google Play services' part for a map under Robolectric (../shared/BUILD.md): a GoogleMap
 * over a Proxy delegate that keeps what the screen sets (map type, listeners, camera) and the
 * markers it adds. Camera updates and icons are wrapped values (a LatLng, LatLngBounds, resource id).
 */
final class FakeMaps implements InvocationHandler {
    final Map<String, Object> state = new HashMap<>();
    final List<FakeMaps> markers = new ArrayList<>();
    private final Map<String, Class<?>> listenerTypes = new HashMap<>();
    private Object self;

    /** A map whose delegate is a fresh FakeMaps; the factories that markers and cameras need are set up too. */
    static FakeMaps map() {
        FakeMaps f = new FakeMaps();
        f.self = proxy(IGoogleMapDelegate.class, f);
        for (Class<?> c : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class})
            for (Method m : c.getMethods())
                if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) {
                    try { m.invoke(null, proxy(m.getParameterTypes()[0], new FakeMaps())); }
                    catch (Exception e) { throw new RuntimeException(e); }
                }
        return f;
    }

    GoogleMap googleMap() { return new GoogleMap((IGoogleMapDelegate) self); }

    Object get(String key) { Object v = state.get(key); return v instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) v) : v; }

    String title() { return (String) state.get("Title"); }

    boolean visible() { return Boolean.TRUE.equals(state.get("Visible")); }

    List<String> visibleTitles() {
        List<String> t = new ArrayList<>();
        for (FakeMaps m : markers) if (m.visible()) t.add(m.title());
        return t;
    }

    /** Calls the callback the screen set under this name (e.g. "OnMapLoadedCallback"), with the marker if it takes one. */
    void fire(String listener, FakeMaps marker) throws Exception {
        Object l = state.get(listener);
        Method m = listenerTypes.get(listener).getDeclaredMethods()[0];
        if (marker == null) m.invoke(l); else m.invoke(l, marker.self);
    }

    private static Object proxy(Class<?> type, FakeMaps f) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, f);
    }

    @Override
    public Object invoke(Object p, Method m, Object[] a) {
        String n = m.getName();
        Class<?> r = m.getReturnType();
        if (n.equals("equals")) return p == a[0];
        if (n.equals("hashCode")) return System.identityHashCode(p);
        if (n.equals("toString")) return "FakeMaps" + state;
        if (n.equals("addMarker")) {
            MarkerOptions o = (MarkerOptions) a[0];
            FakeMaps mk = new FakeMaps();
            mk.self = proxy(r, mk);
            mk.state.put("Position", o.getPosition());
            mk.state.put("Title", o.getTitle());
            mk.state.put("Snippet", o.getSnippet());
            mk.state.put("Visible", o.isVisible());
            markers.add(mk);
            return mk.self;
        }
        if (n.equals("clear")) { markers.clear(); return null; }
        // Marker delegate: zze(IObjectWrapper) keeps the tag, zzk() gives it back; zzg(IObjectWrapper) is the icon.
        if (n.equals("zzk")) return state.get("zze");
        if (r == IObjectWrapper.class) return ObjectWrapper.wrap(a == null || a.length == 0 ? n : a[0]);
        if (a != null && a.length == 1 && r == void.class) {
            String k = n.startsWith("set") ? n.substring(3) : n;
            state.put(k, a[0]);
            listenerTypes.put(k, m.getParameterTypes()[0]);
            return null;
        }
        if ((a == null || a.length == 0) && (n.startsWith("get") || n.startsWith("is")) && state.containsKey(n.substring(n.startsWith("is") ? 2 : 3)))
            return state.get(n.substring(n.startsWith("is") ? 2 : 3));
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        if (r.isInterface() && r != android.os.IBinder.class) return proxy(r, new FakeMaps());
        return null;
    }
}

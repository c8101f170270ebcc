/*
 * Creates view models through a reflective factory that fills each constructor parameter from a
 * Toothpick scope, or with the fragment's arguments for a Bundle parameter. An activity gets its
 * own scope only once the three-argument get installs bindings; that scope is tracked in the weak
 * map and closed on ON_DESTROY, and otherwise the application scope serves. ViewModelProviders
 * calls the factory only when no model of that type is stored, so the scope and arguments matter
 * only on first creation.
 */
package ru.cn.mvvm.view;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import toothpick.Scope;
import toothpick.Toothpick;
import toothpick.config.Module;

/**
 * Gets the view model of a fragment or an activity, creating it on first use. A view model's
 * one constructor takes its dependencies from the activity's Toothpick scope (which falls back to
 * the application's); a Bundle parameter gets the fragment's arguments.
 */
public final class ViewModels {
    private static final Map<FragmentActivity, Scope> activityScopes = new WeakHashMap<>();

    private ViewModels() {
    }

    public static <T extends ViewModel> T get(Fragment fragment, Class<T> type) {
        // A fragment without arguments gets an empty Bundle, so a Bundle parameter is never null.
        Bundle arguments = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        return ViewModelProviders.of(fragment, factory(scope(fragment.requireActivity()), arguments)).get(type);
    }

    public static <T extends ViewModel> T get(FragmentActivity activity, Class<T> type) {
        return ViewModelProviders.of(activity, factory(scope(activity), new Bundle())).get(type);
    }

    /** Installs the bindings in the activity's scope first, e.g. the activity's own router. */
    public static <T extends ViewModel> T get(FragmentActivity activity, Class<T> type,
                                              Function1<Module, Unit> bindings) {
        Module module = new Module();
        bindings.invoke(module);
        // Bindings go in before get because the factory resolves parameters from the scope when it
        // creates the model.
        openActivityScope(activity).installModules(module);
        return get(activity, type);
    }

    /** The scope of an activity that installed its own bindings, else the application's. */
    private static Scope scope(FragmentActivity activity) {
        // Activities that never installed bindings have no entry, so their view models only see
        // application bindings.
        Scope scope = activityScopes.get(activity);
        return scope != null ? scope : Toothpick.openScope(activity.getApplication());
    }

    private static Scope openActivityScope(FragmentActivity activity) {
        Scope scope = activityScopes.get(activity);
        if (scope == null) {
            // The activity scope is a child of the application's, so types it does not bind still
            // resolve.
            scope = Toothpick.openScopes(activity.getApplication(), activity);
            activityScopes.put(activity, scope);
            // Dropping the entry and closing the scope on ON_DESTROY means a recreated activity
            // starts a new scope.
            activity.getLifecycle().addObserver((GenericLifecycleObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    activityScopes.remove(activity);
                    Toothpick.closeScope(activity);
                }
            });
        }
        return scope;
    }

    private static ViewModelProvider.Factory factory(Scope scope, Bundle arguments) {
        return new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> type) {
                try {
                    // Only the first declared constructor is used, so a view model needs exactly
                    // one; setAccessible admits a non-public one.
                    Constructor<?> constructor = type.getDeclaredConstructors()[0];
                    constructor.setAccessible(true);
                    Class<?>[] parameters = constructor.getParameterTypes();
                    Object[] values = new Object[parameters.length];
                    for (int i = 0; i < parameters.length; i++) {
                        values[i] = parameters[i] == Bundle.class ? arguments : scope.getInstance(parameters[i]);
                    }
                    return type.cast(constructor.newInstance(values));
                } catch (ReflectiveOperationException e) {
                    // Reflective failures, including exceptions thrown by the constructor, surface
                    // as IllegalStateException.
                    throw new IllegalStateException("Cannot create " + type.getName(), e);
                }
            }
        };
    }
}

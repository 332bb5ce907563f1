/*
 * Keeps one Auth instance per method name and picks which method the client tries next.
 * getSupported filters the map to methods flagged as supported and orders them by getOrder.
 * getAuthMethod walks that ordered list, skips names already in the attempted set, and returns the
 * first method that the server still allows and whose isValid accepts the session state. Because
 * the attempted set lives on the instance, each method is handed out at most once per AuthMethods
 * object.
 */
package com.draritra.ssh.auth;

import com.glide.util.MathUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.draritra.ssh.SSHSessionState;
import com.draritra.ssh.msgs.AMsg;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains a list of AuthMethods to be used by the client. Responsible for selecting the order and capabilities of each method.
 */

public class AuthMethods {
	/**
	 * Keyed by Auth.getName, so a second class with the same name replaces the first.
	 */
	private Map<String, Auth> fMethods = Maps.newHashMap();
	private Set<String> fMethodsAttempted = Sets.newHashSet();

	public AuthMethods() {
		add(NoneAuth.class,						10,		true);
		add(PublicKeyAuth.class,				20,		true);
		add(PasswordAuth.class,					30,		true);
		add(KeyboardInteractiveAuth.class,		40,		true);
	}

	public AuthMethods(final AuthMethods other) {
		for (final Auth auth : other.fMethods.values()) {
			// Builds fresh instances from class, order and flag, so per-method fields and the
			// attempted set are not carried over to the copy.
			fMethods.put(auth.getName(), getAuth(auth.getClass(), auth.getOrder(), auth.isSupported()));
		}
	}

	public Auth getByTag(final String tag) {
		return fMethods.get(tag);
	}

	public List<String> getTags() {
		return Lists.newArrayList(fMethods.keySet());
	}

	public List<Auth> getSupported() {
		List<Auth> result = Lists.newArrayList();
		for (final Auth auth : fMethods.values()) {
			if (auth.isSupported()) {
				result.add(auth);
			}
		}
		Collections.sort(result, new Comparator<Auth>() {
			@Override
			public int compare(Auth o1, Auth o2) {
				return MathUtil.compSignum(o1.getOrder(), o2.getOrder());
			}
		});
		return result;
	}

	private void add(final Class<? extends Auth> clazz, final int order, final boolean supported) {
		Auth auth = getAuth(clazz, order, supported);
		try {
			// If the class also has a single-int constructor, that instance replaces the one from
			// getAuth; otherwise the exception is swallowed.
			Constructor<? extends Auth> constr = clazz.getConstructor(int.class);
			auth = constr.newInstance(order);
		} catch (Exception e) {
			// no (int) constructor; keep the instance built by getAuth
		}
		if (auth != null) {
			fMethods.put(auth.getName(), auth);
		}
	}

	private Auth getAuth(final Class<? extends Auth> clazz, final int order, final boolean supported) {
		try {
			Constructor<? extends Auth> constr = clazz.getConstructor(int.class, boolean.class);
			return constr.newInstance(order, supported);
		} catch (Exception e) {
			// A null here makes add skip the class.
			return null;
		}
	}

	public Auth getAuthMethod(AMsg msg, SSHSessionState state, List<Auth> remainingMethods) {
		// With no list from the server, only the none method from the session's own AuthMethods is
		// allowed.
		if (remainingMethods == null) {
			remainingMethods = Lists.newArrayList();
			remainingMethods.add(state.getAuthMethods().getByTag("none"));
		}
		for (final Auth auth : getSupported()) {
			if (fMethodsAttempted.contains(auth.getName())) {
				continue;
			}
			for (final Auth rm : remainingMethods) {
				// The name is checked first, so isValid, which can prepare request data, runs only
				// for allowed methods.
				if (rm.getName().equals(auth.getName()) && auth.isValid(msg, state)) {
					fMethodsAttempted.add(auth.getName());
					return auth;
				}
			}
		}
		// Null once every allowed, supported method has been tried or rejected.
		return null;
	}
}

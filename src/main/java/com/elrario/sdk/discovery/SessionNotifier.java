package com.elrario.sdk.discovery;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrario.sdk.DiscoveryCallback;
import com.elrario.sdk.DiscoveryReceiver;
import com.elrario.sdk.FailureType;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.log.Logger;
import com.elrario.sdk.parser.MatchProvider;

/**
 * Notifier for session events; calls methods on the callback provided by the app and
 * broadcasts the events as intents.
 */
public final class SessionNotifier {
  /** Encoded string data used by {@link #decode(int, int, int)}. */
  private static final byte[] ENCODED = {};
  /** Single instance of the class. */
  public static final SessionNotifier instance = new SessionNotifier();
  private DiscoveryCallback callback = null;
  private Context context = null;

  /**
   * Private constructor leveraged to implement singleton pattern.
   */
  private SessionNotifier() {
  }

  /**
   * Sets the callback provided by the client application that SDK will call into.
   * @param callback Callback to set; null clears the previous one.
   */
  public final void setCallback(final DiscoveryCallback callback) {
    this.callback = callback;
  }

  /**
   * Sets application context to be used for broadcasting events to other processes.
   * @param value Application context.
   */
  public final void setContext(final Context value) {
    context = value;
  }
  
  /**
   * Decides whether or not to notify app about a session.
   * @param type Type of session to be checked.
   * @return True if app should be notified, false otherwise.
   */
  private boolean shouldNotify(SessionType type) {
    return null != callback &&
        (SessionType.FORCED == type || SessionType.FOREGROUND == type || SessionType.GENERIC == type);
  }

  /** 
   * Notifies app about a given {@link SessionType} being ready. 
   * @param type Session type being ready.
   */
  public final void notifyReady(final SessionType type) {
    if (null != type) {
      Logger.debug(decode(ENCODED[9], ENCODED[9] | 0x97, ENCODED[43]),
          decode(-ENCODED[12], -ENCODED[61], ENCODED[28]));
    }
    broadcast(type, decode(ENCODED[15], 64, -ENCODED[148]), "");
    if (shouldNotify(type)) {
      try {
        callback.onReady();
      } catch (Throwable e) {
        Log.e(decode(ENCODED[8], -ENCODED[37], ENCODED[40]), decode(ENCODED[15], 328, -ENCODED[148]), e);
      }
    }
  }

  /** 
   * Notifies app about a session starting. 
   * @param type Session type that started.
   */
  public final void notifySessionStarted(final SessionType type) {
    if (null != type) {
      Logger.debug(decode(ENCODED[9], ENCODED[9] | 0x97, ENCODED[43]),
          decode(-ENCODED[12], 102, ENCODED[25]));
    }
    broadcast(type, decode(ENCODED[100], ENCODED[9], ENCODED[207]), "");
    if (shouldNotify(type)) {
      try {
        callback.onSessionStarted(type);
      } catch (Throwable e) {
        Log.e(decode(ENCODED[8], -ENCODED[37], ENCODED[40]), decode(ENCODED[15], 180, ENCODED[311]), e);
      }
    }
  }

  /** 
   * Notifies app about a match.
   * @param type Session type that was matched.
   * @param match Details about the match.
   * @see MatchProvider
   */
  public final void notifyMatch(final SessionType type, final MatchProvider match) {
    if (null != type) {
      Logger.debug(decode(ENCODED[9], ENCODED[9] | 0x97, ENCODED[43]),
          decode(-ENCODED[12], 236, ENCODED[100]) + match.toString());
    }
    String matchEvent = decode(ENCODED[100], ENCODED[100] | 0xf3, ENCODED[207]);
    if (null != type) {
      if (null == context) {
        Logger.debug(decode(ENCODED[9], ENCODED[9] | 0x97, ENCODED[43]),
            decode(ENCODED[9], ENCODED[9] | 0x10d, ENCODED[30]));
      } else {
        Intent intent = createIntent(type, matchEvent);
        intent.putExtra(decode(ENCODED[28], 221, -ENCODED[308]), match);
        context.sendBroadcast(intent);
      }
    }
    if (shouldNotify(type)) {
      try {
        callback.onMatch(type, match);
      } catch (Throwable e) {
        Log.e(decode(ENCODED[8], -ENCODED[37], ENCODED[40]), decode(ENCODED[15], ENCODED[10], -ENCODED[148]), e);
      }
    }
  }

  /** 
   * Notifies app about a given {@link SessionType} being ended. 
   * @param type Session type that ended.
   */
  public final void notifySessionEnded(final SessionType type) {
    if (null != type) {
      Logger.debug(decode(ENCODED[9], ENCODED[9] | 0x97, ENCODED[43]),
          decode(-ENCODED[12], 357, -ENCODED[148]));
    }
    broadcast(type, decode(ENCODED[100], 185, ENCODED[15]), "");
    if (shouldNotify(type)) {
      try {
        callback.onSessionEnded(type);
      } catch (Throwable e) {
        Log.e(decode(ENCODED[8], -ENCODED[37], ENCODED[40]), decode(ENCODED[15], 212, ENCODED[241]), e);
      }
    }
  }

  /** 
   * Notifies app about a session failure. 
   * @param type Session type that failed.
   * @param failure Details explaining the failure.
   */
  public final void notifyFailure(final SessionType type, final FailureType failure) {
    if (null != type) {
      Logger.debug(decode(ENCODED[9], ENCODED[9] | 0x97, ENCODED[43]),
          decode(-ENCODED[12], 308, ENCODED[220]) + failure.name());
    }
    broadcast(type, decode(ENCODED[100], 337, -ENCODED[308]), failure.name());
    if (shouldNotify(type)) {
      try {
        callback.onFailure(type, failure);
      } catch (Throwable e) {
        Log.e(decode(ENCODED[8], -ENCODED[37], ENCODED[40]),
            decode(ENCODED[15], ENCODED[15] | 0x121, ENCODED[25]), e);
      }
    }
  }

  /** 
   * Broadcasts signals to all processes with appropriate event type and any extra information. 
   * @param type Session type that the event is associated with.
   * @param event Event being broadcasted.
   * @param extra Any extra information that should be attached.
   */
  private void broadcast(final SessionType type, final String event, final String extra) {
    if (null != type) {
      if (null == context) {
        Logger.debug(decode(ENCODED[9], ENCODED[9] | 0x97, ENCODED[43]),
            decode(ENCODED[9], ENCODED[9] | 0x10d, ENCODED[30]));
      } else {
        Intent intent = createIntent(type, event);
        intent.putExtra(decode(ENCODED[8], -ENCODED[12], ENCODED[9]), extra);
        context.sendBroadcast(intent);
      }
    }
  }

  /** 
   * Creates an intent to be broadcasted.
   * @param type Session type that the event is associated with.
   * @param event Event being broadcasted.
   * @return Broadcasted intent.
   */
  private Intent createIntent(final SessionType type, final String event) {
    Intent intent = new Intent(decode(ENCODED[210], 141, ENCODED[1] - 1));
    intent.setPackage(context.getPackageName());
    intent.putExtra(decode(ENCODED[9], ENCODED[218], ENCODED[7]), packageHash(context));
    intent.putExtra(decode(ENCODED[9], ENCODED[9] | 0xf4, ENCODED[7]), type.name());
    intent.putExtra(decode(ENCODED[15], 248, ENCODED[8]), event);
    return intent;
  }

  /**
   * Checks if a intent was meant for a given application context.
   * @param context Context to compare against.
   * @param intent Intent to check.
   * @return True if intent is meant for the application with provided context, false otherwise.
   */
  public static boolean matchesPackage(Context context, Intent intent) {
    return packageHash(context) == intent.getIntExtra(decode(ENCODED[9], ENCODED[218], ENCODED[7]), 0);
  }

  /**
   * Returns hash of a package from the context.
   * @param context Context for which we generate the package hash.
   * @return Hash associated with package from the context, or -1 if it is not available.
   */
  private static int packageHash(Context context) {
    int hash = -1;
    if (null != context) {
      try {
        hash = context.getPackageName().hashCode();
      } catch (Exception e) {
        Logger.logException(decode(ENCODED[9], ENCODED[9] | 0x97, ENCODED[43]), e);
      }
    }
    return hash;
  }

  /** 
   * Dispatches the event carried by the intent to the receiver.
   * @param intent Intent that should be dispatched to client application.
   * @param receiver Receiver to call; nothing is called if it is null.
   */
  public static void dispatchIntent(Intent intent, DiscoveryReceiver receiver) {
    String sessionName = intent.getStringExtra(decode(ENCODED[9], ENCODED[9] | 0xf4, ENCODED[7]));
    String eventName = intent.getStringExtra(decode(ENCODED[15], 248, ENCODED[8]));
    String extra = intent.getStringExtra(decode(ENCODED[8], -ENCODED[12], ENCODED[9]));
    MatchProvider match =
        (MatchProvider) intent.getSerializableExtra(decode(ENCODED[28], 221, -ENCODED[308]));
    SessionType sessionType = SessionType.valueOf(sessionName);
    if (decode(ENCODED[100], ENCODED[9], ENCODED[207]).equals(eventName)) {
      if (null != receiver) {
        receiver.onSessionStarted(sessionType);
      }
    } else if (decode(ENCODED[100], ENCODED[100] | 0xf3, ENCODED[207]).equals(eventName)) {
      if (null != receiver) {
        receiver.onMatch(sessionType, match);
      }
    } else if (decode(ENCODED[100], 185, ENCODED[15]).equals(eventName)) {
      if (null != receiver) {
        receiver.onSessionEnded(sessionType);
      }
    } else if (decode(ENCODED[100], 337, -ENCODED[308]).equals(eventName)) {
      if (null != receiver) {
        receiver.onFailure(sessionType, FailureType.valueOf(extra));
      }
    } else if (decode(ENCODED[15], 64, -ENCODED[148]).equals(eventName)) {
      if (null != receiver) {
        receiver.onReady();
      }
    }
  }

  /**
   * Decodes a string from the encoded data.
   * @param start Base of the first character.
   * @param offset Offset into the encoded data.
   * @param length Base of the string length.
   * @return Decoded, interned string.
   */
  private static String decode(int start, int offset, int length) {
    int size = length + 4;
    byte[] data = ENCODED;
    byte[] chars = new byte[size];
    int value = start + 67;
    int index = 360 - offset;
    int pos = 0;
    while (true) {
      index++;
      int next = pos + 1;
      chars[pos] = (byte) value;
      if (next == size) {
        return new String(chars, 0).intern();
      }
      value = data[index] + value - 2;
      pos = next;
    }
  }
}

// Stand-in for React Native's runtime as the start of the app: it boots the app under Robolectric
// through Host and plays JavaScript's part from a file of calls, one a line:
//   barrier NAME ADDRESS VERSION      sets a barrier up in range (Barrier)
//   token TOKEN CHALLENGE_KEY STATUS_KEY [telemetry]   issues a token (Base64) to the last barrier
//   drop NAME                         the barrier loses its link on its own
//   bluetooth on|off                  the phone's Bluetooth
//   METHOD ARGS...                    a @ReactMethod of a native module; a map is key=value words
// Run: mvn -q test-compile exec:exec -Dcalls=FILE
package com.jalnonex.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {
  private static final String CALLS = "calls";

  public static void main(String[] args) {
    System.setProperty(CALLS, args[0]);
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    // One line for each: the Base64 text that the module sends ends in a line break, shown as \n.
    Host host = new Host(received -> System.out.println(received.toString().replace("\n", "\\n")));
    Map<String, Barrier> barriers = new HashMap<>();
    Barrier barrier = null;
    for (String line : Files.readAllLines(Paths.get(System.getProperty(CALLS)))) {
      String[] words = line.trim().split("\\s+");
      if (words[0].isEmpty() || words[0].startsWith("#")) {
        continue;
      }
      System.out.println("> " + line.trim());
      try {
        switch (words[0]) {
          case "barrier":
            barrier = new Barrier(words[1], words[2], words[3]);
            barriers.put(words[1], barrier);
            break;
          case "token":
            barrier.issue(decode(words[1]), decode(words[2]), decode(words[3]), words.length > 4 && words[4].equals("telemetry"));
            break;
          case "drop":
            barriers.get(words[1]).drop();
            break;
          case "bluetooth":
            host.bluetooth(words[1].equals("on"));
            break;
          default:
            call(host, words);
        }
      } catch (InvocationTargetException e) {
        System.out.println("! " + e.getCause());
      } catch (RuntimeException e) {
        System.out.println("! " + e);
      }
      host.idle();
    }
  }

  private static byte[] decode(String base64) {
    return Base64.getDecoder().decode(base64);
  }

  /** Calls a module's @ReactMethod by name, converting the words to its parameter types. */
  private static void call(Host host, String[] words) throws ReflectiveOperationException {
    for (NativeModule module : host.modules()) {
      for (Method method : module.getClass().getMethods()) {
        if (method.getName().equals(words[0]) && method.isAnnotationPresent(ReactMethod.class)) {
          Class<?>[] types = method.getParameterTypes();
          Object[] args = new Object[types.length];
          int next = 1;
          for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
              args[i] = host.promise(words[0]);
            } else if (types[i] == ReadableMap.class) {
              WritableMap map = Arguments.createMap();
              for (; next < words.length; next++) {
                String[] pair = words[next].split("=", 2);
                map.putString(pair[0], pair.length > 1 ? pair[1] : "");
              }
              args[i] = map;
            } else if (types[i] == Integer.class) {
              args[i] = Integer.valueOf(words[next++]);
            } else {
              args[i] = words[next++];
            }
          }
          method.invoke(module, args);
          return;
        }
      }
    }
    throw new IllegalArgumentException("no native method " + words[0]);
  }
}

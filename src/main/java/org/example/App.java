/*
 * Runs a single-threaded TCP server that answers one-line text requests. A numeric login returns
 * the text stored for that login. A "login/name/number/number" report stores a position and
 * returns all recent positions as JSON, and "mapurl" returns the map address. Logins, commander
 * ids and the map address come from a three-line config that downloadData fetches before the
 * socket opens; request handling reads those static fields. A timer prints the positions map every
 * minute.
 */
package org.example;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class App {

    /**
     * Maps each login number to the text sent back when that login alone is requested; its keys
     * also decide who may send position reports, and downloadData replaces it whole.
     */
    static HashMap<Long, String> loginKeys = new HashMap<>();
    /**
     * Only key presence is checked: listed logins get a "/1" flag on their position, others "/0".
     */
    static HashMap<Long, String> commanders = new HashMap<>();
    static String mapurl;

    /**
     * Binding to 443 may need elevated rights on many systems; a failure to bind lands in the
     * outer catch of main.
     */
    static int port = 443;

    // line 1: logins as JSON, line 2: commanders as JSON, line 3: map address
    public static void downloadData(String stringurl) {
        try {
            URL url = new URL(stringurl);
            InputStream inputStream = url.openStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            int count = 0;
            // Lines fill this array in order, so a body with fewer than three lines leaves the
            // later slots null.
            String[] fileContent = new String[3];
            while ((line = reader.readLine()) != null) {
                fileContent[count] = line;
                count++;
            }
            System.out.println("Прочтено с сервера, список логинов: " + fileContent[0]);
            System.out.println("Прочтено с сервера, список командиров: " + fileContent[1]);
            System.out.println("Прочтено с сервера, адрес карты: " + fileContent[2]);

            reader.close();
            inputStream.close();

            Gson json = new Gson();
            Type type = new TypeToken<HashMap<Long, String>>(){}.getType();
            // Gson turns the JSON object's keys into Long, so the config keys must be numeric
            // strings such as {"42":"text"}.
            loginKeys = json.fromJson(fileContent[0], type);
            commanders = json.fromJson(fileContent[1], type);
            mapurl = fileContent[2];

        } catch (IOException e) {
            // The fields are assigned only after all reading succeeds, so on an I/O failure they
            // keep their old values: empty maps and a null map address at startup.
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {

        // Keyed by login; each value starts as name/number/number/timestamp and gains a commander
        // flag and an opacity, e.g. "Bob/55.75/37.61/<time>/0/0.5F".
        HashMap<Long, String> gpsList = new HashMap<Long, String>();
        System.out.println("Hello, world!");

        Timer timer = new Timer();
        // Delay 0 makes the first print immediate, then one every 60 000 ms; this Timer's thread
        // is not a daemon, so it keeps the process alive after the server loop ends.
        timer.scheduleAtFixedRate(new TimerTask() {
                                      @Override
                                      public void run() {
                                          if (!gpsList.isEmpty()) {
                                              Iterator<Map.Entry<Long, String>> iterator = gpsList.entrySet().iterator();
                                              while (iterator.hasNext()) {
                                                  Map.Entry<Long, String> entry = iterator.next();
                                                  System.out.println(entry.getValue());
                                              }
                                          } else System.out.println("Текущий список координат пуст");
                                      }
                                  }, 0 ,60 * 1000);

        // The first argument, if given, replaces the default config address.
        downloadData(args.length > 0 ? args[0] : "https://files.example/doc/config");

        //создаем сокет
        try {
            ServerSocket serverSocket = new ServerSocket(port);
            //запускаем постоянный цикл
            try {
                while (true) {
                    // Taken once per pass and used for the log line, the new entry's timestamp and
                    // as "now" when ageing entries.
                    LocalDateTime dateTimeNow = LocalDateTime.now();
                    //ждем соединения с клиентом
                    Socket clientSocket = serverSocket.accept();
                    //ждем запрос не дольше 10 секунд, чтобы молчащий клиент не держал остальных
                    clientSocket.setSoTimeout(10 * 1000);
                    //открываем потоки для записи/чтения сообщений
                    InputStream inputStream = clientSocket.getInputStream();
                    OutputStream outputStream = clientSocket.getOutputStream();

                    //устанавливаем для чтения BufferedReader
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    String inputData;
                    //читаем сообщения от клиента
                    try {
                        inputData = reader.readLine();
                    } catch (IOException e) {
                        // A read that times out after 10 s throws an IOException here and is
                        // handled like a closed connection.
                        inputData = null;
                    }
                    //клиент закрыл соединение или не прислал запрос: закрываем его и ждем следующего
                    if (inputData == null) {
                        clientSocket.close();
                        continue;
                    }
                    // Used only for logging: in a position report part 1 is the name.
                    String[] requestParts = inputData.split("/");
                    System.out.println("Соединение установлено, запрос: " + inputData + "  " + dateTimeNow.getHour() + ":" + dateTimeNow.getMinute() + ":" + dateTimeNow.getSecond() + "  " + (requestParts.length > 1 ? requestParts[1] : ""));
                    // Stays "404" for an unknown login, an unmatched request or a failed report.
                    String answer = "404";
                    // a number past the range of long is no login
                    if (inputData.matches("\\d+") && new BigInteger(inputData).bitLength() < 64) {
                        // The bitLength check keeps parseLong from overflowing:
                        // "9223372036854775808" has 64 bits, so it skips this branch and fails the
                        // pattern below.
                        if (loginKeys.containsKey(Long.parseLong(inputData))) {
                            System.out.println("Логин найден.");
                            answer = loginKeys.get(Long.parseLong(inputData));

                            System.out.println(loginKeys.get(Long.parseLong(inputData)) + " - отправлено в ответ");
                        } else System.out.println("Логин НЕ найден.");
                    } else {

                        // Accepts e.g. "42/Bob/55.75/37.61"; both numbers need a dot, so
                        // "42/Bob/55/37" gives "404".
                        String pattern = "^\\d+/.+/\\d+\\.\\d+/\\d+\\.\\d+$";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(inputData);
                        if (m.matches()) {
                            try {
                                String[] strings = inputData.split("/");
                                // only a known login stores positions and reads them
                                if (!loginKeys.containsKey(Long.parseLong(strings[0]))) {
                                    // Jumps to the catch below, so an unknown login neither stores
                                    // nor reads positions.
                                    throw new IllegalArgumentException("Логин НЕ найден: " + strings[0]);
                                }
                                // zero coordinates are not stored
                                if (!strings[3].equals("0.0")) {
                                    // Replaces the sender's earlier entry with a fresh four-part
                                    // value that the loop below re-tags; only the exact text "0.0"
                                    // is refused, so "0.00" is stored.
                                    gpsList.put(Long.parseLong(strings[0]), strings[1] + "/" + strings[2] + "/" + strings[3] + "/" + dateTimeNow);
                                } else {
                                    System.out.println("Получены нулевые координаты, добавление запрещено");
                                }

                                // tag commanders, set opacity by age and drop entries older than 10 minutes
                                List<Long> keysToDelete = new ArrayList<>();
                                for (Map.Entry<Long, String> entry : gpsList.entrySet()) {
                                    Long key = entry.getKey();
                                    String value = entry.getValue();

                                    String[] split = value.split("/");
                                    // Only new four-part values get a flag, so an entry keeps its
                                    // flag until its login reports again.
                                    if (split.length == 4) {
                                        if (commanders.containsKey(key)) {
                                            entry.setValue(entry.getValue() + "/1");
                                        } else {
                                            entry.setValue(entry.getValue() + "/0");
                                        }
                                    }
                                    // split was taken before the appends above, so index 3 is
                                    // still the timestamp in both the four- and six-part forms.
                                    LocalDateTime dateOld = LocalDateTime.parse(split[3]);
                                    Duration duration = Duration.between(dateOld, dateTimeNow);
                                    if (duration.toMinutes() > 10) {
                                        keysToDelete.add(key);
                                    }
                                    // toMinutes truncates, so 5 min 59 s counts as 5 and gives 1 -
                                    // 5/10 = 0.5, written "0.5F".
                                    float numerator = duration.toMinutes();
                                    float denominator = 10F;
                                    float alpha = 1 - (numerator / denominator);
                                    if (alpha >= 1 || alpha == 0) {
                                        alpha = 1;
                                    }
                                    if (split.length == 4) {
                                        entry.setValue(entry.getValue() + "/" + alpha + "F");
                                    } else if (split.length == 6) {
                                        // A six-part value has its old opacity text swapped for
                                        // the new one, so it stays at six parts.
                                        entry.setValue(entry.getValue().replace(split[split.length - 1], alpha + "F"));
                                    }
                                }
                                // Keys are removed after the loop because removing from a HashMap
                                // inside a for-each over its entry set throws
                                // ConcurrentModificationException.
                                for (Long key : keysToDelete) {
                                    gpsList.remove(key);
                                }

                                // build answer
                                Gson gson = new Gson();
                                // Produces a JSON object keyed by login as strings, e.g.
                                // {"42":"Bob/55.75/37.61/<time>/0/1.0F"}.
                                answer = gson.toJson(gpsList);
                            } catch (Exception e) {
                                // Any failure in the report branch, such as a login too long for a
                                // long, leaves the answer at "404".
                                System.out.println("Ошибка 2");
                                e.printStackTrace();
                            }
                        }
                    }
                    // "mapurl" matches neither form above, so this check alone sets its answer.
                    if (inputData.equals("mapurl")) {
                        answer = mapurl;
                    }

                    PrintWriter writer = new PrintWriter(outputStream);
                    // println ends the reply with a line separator; a null map address goes out as
                    // the text "null".
                    writer.println(answer);
                    writer.flush();
                    //закрываем потоки
                    clientSocket.close();
                }
            } catch (IOException e) {
                // An I/O error in the loop is rethrown unchecked and ends main.
                throw new RuntimeException(e);
            } catch (NumberFormatException e) {
                throw new RuntimeException(e);
            }
        } catch (IOException e) {
            // Reached when the server socket cannot be opened; main returns, but the timer keeps
            // printing.
            System.out.println("Ошибка 3");
            e.printStackTrace();
        }
    }
}

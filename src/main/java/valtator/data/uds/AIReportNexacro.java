package valtator.data.uds;

import com.nexacro.xapi.data.DataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * nexacro서버쪽에서 xml상태로 갖고있는 dataSet들을 저장하고 목록을 다루는 유틸리티 클래스입니다.
 * 
 */
public final class AIReportNexacro {
  private static final String mapKey = "aireport.nexaSaveMap";
  public static File saveBaseDir;


  private AIReportNexacro() {
  }

  /**
   * 서버상에 특정 세션에서 임시로 저장된 dataSet 파일들을 삭제합니다.
   */
  public static void cleanupUserDataFiles(HttpSession session) {
    if (session != null) {
      try {
        // Removing the attribute fires SavedFileMap.valueUnbound, which deletes this session's
        // files.
        session.removeAttribute(mapKey);
      } catch (IllegalStateException e) {
        // 이미 무효화된 세션이면 예외만 무시함
      }
    }
  }

  /**
   * 서버상에 참조되지 않는 쓰레기 파일들을 삭제합니다.
   */
  public static void cleanupStaleDataFiles() {
    // saveBaseDir must be set first; a null value throws NullPointerException here.
    final File[] dirs = saveBaseDir.listFiles();
    if (dirs == null || dirs.length == 0)
      return;

    final long now = System.currentTimeMillis();
    // Deletion runs on its own thread so the caller returns at once; nothing waits for it or
    // reports the count.
    Thread delStale = new Thread(new Runnable() {
      int deleted = 0;
      public void run() {
        for (File dir : dirs) {
          Thread.yield();
          File[] files = dir.listFiles();
          if (files == null || files.length == 0)
            continue;
          for (File each : files) {
            // 2시간반이 지난 파일들은 삭제처리
            if (now - each.lastModified() > 9000000) {
              each.delete();
              deleted++;
            }
          }
        } // for (File dir : dirs) ...
      }
    });
    delStale.start();
  }

  /**
   * 유니크한 DataSet파일 저장 ID를 얻어옵니다. UUID.randomUUID()를 사용합니다.
   * 
   * @return DataSet파일을 구분하기 위한 고유값
   */
  public static String getDataSetSaveID() {
    return UUID.randomUUID().toString();
  }

  /**
   * 특정 DataSet객체를 XML 파일형태의 리포트 실행 파라미터로서 저장합니다.
   */
  public static String saveDataSet(DataSet set, HttpServletRequest request) throws IOException {
    return saveDataSet(set.getAlias(), set.saveXml(), request);
  }

  /**
   * 특정 DataSet객체를 XML 파일형태의 리포트 실행 파라미터로서 저장합니다.
   */
  public static String saveDataSet(String alias, String xmlStr, HttpServletRequest request) throws IOException {
    HttpSession session = request.getSession(false);
    if (session == null)
      throw new IllegalStateException("None Session");

    String id = getDataSetSaveID();
    saveDataFile(id, alias, xmlStr);

    // One lock for every session's map, so two requests of one session cannot each create a map
    // and replace the other's.
    synchronized (AIReportNexacro.class) {
      Object map = session.getAttribute(mapKey);
      boolean isNewMap = false;
      // The map is created lazily and stored only when new, so later adds mutate the instance
      // already in the session.
      if (map == null) {
        map = new SavedFileMap(); // 세션 해제시에 파일을 청소해줄 클래스
        isNewMap = true;
      }

      ((SavedFileMap)map).add(id, alias);
      if (isNewMap)
        session.setAttribute(mapKey, map);
    }

    return id;
  }

  /**
   * 특정 DataSet객체를 XML 파일형태의 리포트 실행 파라미터로서 저장합니다.
   * 같은 handle로 여러번 저장하면 handle 뒤에 순번을 붙인 파일명으로 저장됩니다.
   */
  public static void addDataSet(DataSet set, String handle, HttpServletRequest request) throws IOException {
    HttpSession session = request.getSession(false);
    if (session == null)
      throw new IllegalStateException("None Session");

    synchronized (AIReportNexacro.class) {
      Object map = session.getAttribute(mapKey);
      boolean isNewMap = false;
      if (map == null) {
        map = new SavedFileMap(); // 세션 해제시에 파일을 청소해줄 클래스
        isNewMap = true;
      }

      // The first save under a handle uses the handle itself as file name; later ones append
      // count+1: "rep", "rep2", "rep3". getSavedDataSetFiles and valueUnbound rebuild names the same
      // way.
      int saved = ((SavedFileMap)map).getSavedCount(handle);
      String id = null;
      if (saved == 0)
        id = handle;
      else
        id = handle + (saved + 1);
      
      String alias = set.getAlias();
      saveDataFile(id, alias, set.saveXml());

      ((SavedFileMap)map).add(handle, alias);
      if (isNewMap)
        session.setAttribute(mapKey, map);
    }
  }

  private static void saveDataFile(String fName, String alias, String xmlStr) throws IOException {
    if (saveBaseDir == null)
      throw new IllegalStateException("Working-dir not configed");

    File dir = new File(saveBaseDir, alias);
    // Both the alias directory and the file name are resolved canonically and must stay under
    // saveBaseDir, so "../" in either is refused.
    if (!isWithin(saveBaseDir, dir))
      throw new IllegalArgumentException("Invalid data path: " + alias);
    File file = new File(dir, fName);
    if (!isWithin(dir, file) || file.getCanonicalPath().equals(dir.getCanonicalPath()))
      throw new IllegalArgumentException("Invalid data file name: " + fName);

    if (!dir.exists()) {
      if (!dir.mkdir())
        throw new UnsupportedOperationException("Failed to mkdir: " + dir.getPath());
    }

    // nexacro dataSet을 xml파일 형태로 저장한다.
    FileOutputStream out = new FileOutputStream(file);
    try {
      // Content is always written as UTF-8 regardless of the platform default.
      out.write(xmlStr.getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }

  private static boolean isWithin(File base, File target) throws IOException {
    String basePath = base.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    if (targetPath.equals(basePath))
      return true;
    // The separator is appended before the prefix test so a sibling like "/base2" does not pass as
    // inside "/base".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return targetPath.startsWith(prefix);
  }

  /**
   * 특정 리포트(ID로)에 사용된 xml파일데이터들을 읽어올수 있는 파일객체들을 가져온다.
   * 
   * @param id 리포트 ID
   * @param request
   * @return 세션에 임시파일맵에 저장된 파일 리스트, 저장된 파일이 없으면 IllegalStateException
   */
  public static File[] getSavedDataSetFiles(String id, HttpServletRequest request) {
    if (saveBaseDir == null)
      throw new IllegalStateException("Working-dir not configed");

    HttpSession session = request.getSession(false);
    if (session == null)
      throw new IllegalStateException("None Session");

    Object map = session.getAttribute(mapKey);
    if (map == null)
      throw new IllegalStateException("Session mismatching");

    int savedCount = ((SavedFileMap)map).getSavedCount(id);
    if (savedCount == 0)
      throw new IllegalStateException("None saveFile for id: " + id);

    // Files are rebuilt from the same naming rule as addDataSet: for a count of 3 the result is
    // id, id2, id3.
    File dir = new File(saveBaseDir, ((SavedFileMap)map).idDirMap.get(id));
    if (savedCount == 1)
      return new File[]{new File(dir, id)};

    File[] fileList = new File[savedCount];
    fileList[0] = new File(dir, id);
    for (int i = 2; i <= savedCount; i++)
      fileList[i - 1] = new File(dir, id + i);

    return fileList;
  }


  // 하나의 세션에서 여러개의 ID를 가질수 있다.
  // 하나의 ID에서 여러개의 DataSet파일을 참조할 수 있다.
  public static class SavedFileMap implements HttpSessionBindingListener {
    private final Map<String, Integer> idCountMap = new HashMap<String, Integer>();
    private final Map<String, String> idDirMap = new HashMap<String, String>();

    private SavedFileMap() {
    }

    private synchronized void add(String id, String alias) {
      Integer count = idCountMap.get(id);
      Integer now;
      if (count == null) {
        now = 1;
        idDirMap.put(id, alias);
      } else {
        now = count + 1;
      }
      idCountMap.put(id, now);
    }

    private synchronized int getSavedCount(String id) {
      Integer count = idCountMap.get(id);
      if (count == null)
        return 0;
      return count;
    }

    public synchronized void valueBound(HttpSessionBindingEvent event) {
    }

    public synchronized void valueUnbound(HttpSessionBindingEvent event) {
      if (idCountMap.isEmpty())
        return;

      // Each id's files are deleted from the directory stored at its first add; missing
      // directories are skipped.
      for (String id : idCountMap.keySet()) {
        File dir = new File(saveBaseDir, idDirMap.get(id));
        if (!dir.exists())
          continue;

        int saved = idCountMap.get(id);
        new File(dir, id).delete();
        for (int i = 2; i <= saved; i++) {
          new File(dir, id + i).delete();
        }
      }
    }
  }
}

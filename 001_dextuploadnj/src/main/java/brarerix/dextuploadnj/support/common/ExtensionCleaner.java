package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.Definition;
import brarerix.dextuploadnj.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 브라우저에서 대용량 파일 업로드시 사용하는 상태값의 로컬 파일을 검색하여 삭제하는 기능을 수행한다.<br>
 * Filter 설정 init-param 중에 enableCleaner true 값일 때 쓰레드가 작동한다.<br>
 * timeAgo 설정된 값이 없을 경우는 기본으로 24시간 이후의 파일을 삭제한다.<br>
 * 또한 1분 주기로 가비지 파일을 체크한다.<br>
 * 
 */
public class ExtensionCleaner extends Thread {

	private static final long DEFAULT_TIME_AGO = 24;
	private static final long WAKEUP_PERIOD_TIME = 1000 * 60; // 1 minute.

	private Environment environment;

	public ExtensionCleaner(Environment environment) {
		this.environment = environment;
	}

	@Override
	public void run() {
		// Getting how long time has passed since the temp modified time?
		long timeAgo = environment.getTimeAgo();
		// Zero or negative values fall back to the 24-hour default.
		if (0 >= timeAgo) {
			timeAgo = DEFAULT_TIME_AGO;
		}

		// Getting the temporary directory and the file filter.
		File tempDir = new File(environment.getTempRepository());
		DEXTUploadJTempFileFilter ff = new DEXTUploadJTempFileFilter(timeAgo);
		
		File[] targets = null;

		// Gabage cleaning loop.
		while (!Thread.currentThread().isInterrupted()) {
			// The sleep comes first, so the first sweep runs one minute after start. An interrupt
			// during the sleep ends the loop through the catch below.
			try {
				// The WakeUp period.
				Thread.sleep(WAKEUP_PERIOD_TIME);
				
				// Target directory existance check.
				if(!tempDir.exists()) continue;
				
				// Getting target files.
				try {targets = tempDir.listFiles(ff);}catch(Exception e){}
				if(targets == null) continue;
				if(targets.length == 0) continue;
				
				// File cleaning.
				for (File file : targets) {
					// A failed delete is ignored. The file is offered again on the next sweep if
					// it still matches.
					try{file.delete();}catch(Exception e){}
				}
				
			} catch (InterruptedException e) {
				break;
			}
		}

		System.out.println("[DEXTNJ] File cleaner has been stoppted.");
	}

	class DEXTUploadJTempFileFilter implements FileFilter {

		private Pattern tempPattern;
		private Pattern metaPattern;
		private long milisecAgo;

		/**
		 * timeAgo is in hours. For example, 24 becomes 86,400,000 ms.
		 */
		public DEXTUploadJTempFileFilter(long timeAgo) {
			// check how long time has passed from the modified time.
			milisecAgo = timeAgo * (60 * 60 * 1000); // Get milisec.

			// Dots in the suffixes are escaped so they match literally. The second pattern matches
			// the status file, whose name is a temp file name plus the meta suffix.
			String strTempPattern = String.format("^%1$s.*%2$s$",
					Definition.TEMP_FILE_PREFIX_NAME,
					Definition.TEMP_FILE_SUFFIX_NAME.replace(".", "\\."));

			String strMetaPattern = String.format("^%1$s.*%2$s%3$s$",
					Definition.TEMP_FILE_PREFIX_NAME,
					Definition.TEMP_FILE_SUFFIX_NAME.replace(".", "\\."),
					Definition.EXTENSION_META_FILE_SUFFIX_NAME.replace(".", "\\."));
			
			tempPattern = Pattern.compile(strTempPattern);
			metaPattern = Pattern.compile(strMetaPattern);
		}

		@Override
		public boolean accept(File pathname) {
			// Check parameter.
			if (pathname == null)
				return false;

			// Directory check.
			if (pathname.isDirectory())
				return false;

			// Is this target file?
			Date now = new Date();
			long limit;
			limit = now.getTime() - milisecAgo;
			// Only files left unmodified for at least timeAgo hours are deleted.
			if (pathname.lastModified() > limit)
				return false; // is not out of target file.

			// Duty check temp files.
			if (!tempPattern.matcher(pathname.getName()).find()
					&& !metaPattern.matcher(pathname.getName()).find()) {
				// is not target file pattern.
				return false;
			}

			return true;
		}
	}
}

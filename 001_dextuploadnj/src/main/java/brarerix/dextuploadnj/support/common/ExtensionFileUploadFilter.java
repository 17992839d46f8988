package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.DEXTUploadNJDataParseFailedException;
import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Definition;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileCopyOption;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.IoUtil;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.MultipartFileItem;
import brarerix.dextuploadnj.MultipartFormDataParser;
import brarerix.dextuploadnj.MultipartFormItem;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.MultipartType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Scanner;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter for multipart POST uploads. Preparing and Attaching requests from the large-file
 * extension get a plain-text status reply here. All other requests go down the chain with the
 * parsed collection as a request attribute.
 */
public class ExtensionFileUploadFilter implements Filter {

	// 대용량 파일 업로드의 클라이언트 Element
	private static final String DEXT_EXTENSION_ACTION = "DEXT_EXTENSION_ACTION";
	private static final String DEXT_EXTENSION_ACTION_TYPE_PREPARING = "preparing";
	private static final String DEXT_EXTENSION_ACTION_TYPE_ATTACHING = "attaching";
	private static final String DEXT_EXTENSION_ACTION_TYPE = "type";
	private static final String DEXT_EXTENSION_ACTION_KEY = "key";
	private static final String DEXT_EXTENSION_ACTION_NAME = "name";
	private static final String DEXT_EXTENSION_ACTION_LOCAL = "local";
	private static final String DEXT_EXTENSION_ACTION_SIZE = "size";
	private static final String DEXT_EXTENSION_ACTION_MODIFIED = "modified";

	// Filter 환경파일
	private static final String ENVIRONMENT_NAME_CHARENCODING = "charEncoding";
	private static final String ENVIRONMENT_NAME_TEMPDIR = "tempRepository";
	private static final String ENVIRONMENT_NAME_DEFAULTDIR = "defaultRepository";
	private static final String ENVIRONMENT_NAME_AUTOMKDIR = "autoMakingDirectory";
	private static final String ENVIRONMENT_NAME_FILTEREXTENSION = "whiteExtensions";
	private static final String ENVIRONMENT_NAME_ENABLECLEANER = "enableCleaner";
	private static final String ENVIRONMENT_NAME_TIMEAGO = "timeAgo";
	private static final String ENVIRONMENT_NAME_LICENSEFILE = "licenseFilePath";
	private static final String ENVIRONMENT_NAME_LICENSEXMLCONFFILE = "licenseConfigXmlPath";
	private static final String ENVIRONMENT_NAME_STREAMBUFFERSIZE = "socketInputStreamReadBufferSize";
	private static final String ENVIRONMENT_NAME_STREAMREADCOUNT = "streamReadRetryCount";
	private static final String ENVIRONMENT_NAME_COPYOPTION = "fileCopyOption";
	private static final String ENVIRONMENT_NAME_COPYBUFFERSIZE = "fileCopyBufferSize";

	private Environment environment;
	private ExtensionCleaner cleaner;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {

		// Initailize a configuration.
		this.environment = new Environment();
		// These defaults are set first; any init-param read below overrides them.
		environment.setMaxFileSize(0L);
		environment.setMaxTotalSize(0L);
		environment.setFilterAction(FilterAction.Error);
		environment.setCompact(false);
		environment.setTempRepository(System.getProperty("java.io.tmpdir"));

		// Read Parameters.
		try {
			// Get initial parameters.
			Enumeration<String> enumerator = config.getInitParameterNames();
			String element = null;

			// Initialize environment variables.
			while (enumerator.hasMoreElements()) {

				element = enumerator.nextElement();

				// Character Encoding.
				if (element.equals(ENVIRONMENT_NAME_CHARENCODING)) {
					environment.setCharEncoding(config
							.getInitParameter(ENVIRONMENT_NAME_CHARENCODING));
				}

				// Temporary File Storage.
				else if (element.equals(ENVIRONMENT_NAME_TEMPDIR)) {
					environment
							.setTempRepository(getAvailableFilePath(
									config.getServletContext(),
									config.getInitParameter(ENVIRONMENT_NAME_TEMPDIR)));
				}

				// Default File Storage.
				else if (element.equals(ENVIRONMENT_NAME_DEFAULTDIR)) {
					environment
							.setDefaultRepository(getAvailableFilePath(
									config.getServletContext(),
									config.getInitParameter(ENVIRONMENT_NAME_DEFAULTDIR)));
				}

				// Automatic Making Directory
				else if (element.equals(ENVIRONMENT_NAME_AUTOMKDIR)) {
					environment
							.setAutoMakingDirectory(Boolean.parseBoolean(config
									.getInitParameter(ENVIRONMENT_NAME_AUTOMKDIR)));
				}

				// Filter Extensions
				else if (element.equals(ENVIRONMENT_NAME_FILTEREXTENSION)) {
					environment
							.setWhiteExtensions(config
									.getInitParameter(ENVIRONMENT_NAME_FILTEREXTENSION));
				}

				// Enable Cleaner
				else if (element.equals(ENVIRONMENT_NAME_ENABLECLEANER)) {
					environment
							.setEnableCleaner(Boolean.parseBoolean(config
									.getInitParameter(ENVIRONMENT_NAME_ENABLECLEANER)));
				}

				// Time Ago
				else if (element.equals(ENVIRONMENT_NAME_TIMEAGO)) {
					environment
							.setTimeAgo(Long.parseLong(config
									.getInitParameter(ENVIRONMENT_NAME_TIMEAGO)));
				}

				// Socket Input Stream Read Buffer Size.
				else if (element.equals(ENVIRONMENT_NAME_STREAMBUFFERSIZE)) {
					environment
							.setSocketInputStreamReadBufferSize(Integer
									.parseInt(config
											.getInitParameter(ENVIRONMENT_NAME_STREAMBUFFERSIZE)));
				}

				// Stream Read Retry Count.
				else if (element.equals(ENVIRONMENT_NAME_STREAMREADCOUNT)) {
					environment
							.setStreamReadRetryCount(Integer
									.parseInt(config
											.getInitParameter(ENVIRONMENT_NAME_STREAMREADCOUNT)));
				}

				// File Copy Performance Option.
				else if (element.equals(ENVIRONMENT_NAME_COPYOPTION)) {
					environment.setFileCopyOption(getFileCopyOption(config
							.getInitParameter(ENVIRONMENT_NAME_COPYOPTION)));
				}

				// File Copy Buffer Size.
				else if (element.equals(ENVIRONMENT_NAME_COPYBUFFERSIZE)) {
					environment
							.setFileCopyBufferSize(Integer.parseInt(config
									.getInitParameter(ENVIRONMENT_NAME_COPYBUFFERSIZE)));
				}

				// License File Path.
				else if (element.equals(ENVIRONMENT_NAME_LICENSEFILE)) {
					environment.setLicenseFilePath(getAvailableFilePath(
							config.getServletContext(),
							config.getInitParameter(ENVIRONMENT_NAME_LICENSEFILE)));
				}

				// License XML Configuration File Path.
				else if (element.equals(ENVIRONMENT_NAME_LICENSEXMLCONFFILE)) {
					environment.setLicenseConfigXmlPath(getAvailableFilePath(
							config.getServletContext(),
							config.getInitParameter(ENVIRONMENT_NAME_LICENSEXMLCONFFILE)));
				}
			}

		} catch (Exception e) {
			// Any bad value, such as a non-numeric timeAgo or an unknown fileCopyOption, aborts
			// filter initialization.
			throw new ServletException(e);
		}

		// The environment is published to the servlet context before the cleaner thread starts.
		config.getServletContext().setAttribute(
				Definition.DEXTUPLOADNJ_EXTENSION_FILE_ENVIRONMENT, environment);

		// Starting the file cleaner thread.
		if (environment.isEnableCleaner()) {
			cleaner = new ExtensionCleaner(environment);
			cleaner.start();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {

		// Stop the file cleaner thread.
		try {
			// interrupt only signals the cleaner. It stops once the signal is seen at its sleep or
			// its loop check.
			if (cleaner != null && cleaner.isAlive())
				cleaner.interrupt();
		} catch (Exception e) {
		}

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
			ServletException {
		// Only multipart POST requests are handled here.
		HttpServletRequest request = (HttpServletRequest)req;
		// Locale.ENGLISH keeps the comparison independent of the server's default locale.
		String method = request.getMethod().toLowerCase(Locale.ENGLISH);
		if(!method.equals("post") || !MultipartFormDataParser.isMultipartFromData(request)){
			chain.doFilter(req, res);
			return;
		}
		
		// Parse the request.
		MultipartCollection collection = new MultipartCollection();
		ExtensionStatus status = null;
		try {
			status = parseData(environment, request, collection);
		} catch (DEXTUploadNJException e) {
			// 파싱이 중간에 실패하면 이미 저장된 임시 파일을 지운다.
			collection.deleteTempFiles();
			throw new ServletException(e);
		}

		// 확장에서 Preparing 또는 Attaching 단계의 기능 구현인 경우에는 응답을 전송한다.
		// 파일이 업로드된 요청에 대해서는 웹페이지에서 처리하도록 Forwarding 처리한다.
		switch (status.getActionType()) 
		{
		// Only these two stages answer directly. NotExtension and Done fall to the default branch
		// and reach the next filter or servlet.
		case Preparing:
		case Attaching:
			// Make response document.
			ExtensionStatus.serialize(status);
			String responseData = status.toResponseString();
	
			// Write response.
			HttpServletResponse response = (HttpServletResponse) res;
			String encoding = environment.getCharEncoding();
			if (null == encoding)
				encoding = "UTF-8";
			response.setCharacterEncoding(encoding);
			response.setContentType("text/plain");
			response.getWriter().write(responseData);
			break;
		// The servlet reads the uploaded items from this request attribute. On a Done request the
		// collection holds the last block's file item.
		default:
			request.setAttribute(Definition.DEXTUPLOADNJ_EXTENSION_FILE_UPLOAD_RESULT,
					collection);
			chain.doFilter(req, res);
			break;
		}
	}
	
	private FileCopyOption getFileCopyOption(String source) {
		FileCopyOption converted = FileCopyOption.valueOf(source);
		return converted == null ? FileCopyOption.Channel : converted;
	}

	/**
	 * A null path stays null and an empty path stays empty. An absolute path is made canonical. A
	 * relative path is resolved against the web application's root real path.
	 */
	private String getAvailableFilePath(ServletContext servletContext,
			String source) {

		if (source == null)
			return null;

		if (source.isEmpty())
			return source;

		File target = new File(source);
		if (target.isAbsolute()) {
			try {
				return target.getCanonicalPath();
			} catch (IOException e) {
				throw new DEXTUploadNJExtensionUploadFailedException(
						"[DEXTNJ: Getting the path of the license file.]", e);
			}
		}

		return IoUtil.combinePhyicalPathes(servletContext.getRealPath("/"),
				source);
	}

	/**
	 * Creates an empty temp file for the upload. The status file path is the temp file name plus
	 * the meta suffix, in the same directory. The key is the canonical status file path, which the
	 * client sends back on later requests. The status file itself is only written later, by
	 * serialize in doFilter.
	 */
	private ExtensionStatus makeNewPreparingStatus(Environment environment,
			ExtensionStatus requestStatus) {
		ExtensionStatus status = new ExtensionStatus();

		try {
			// Make the temporary directory if it does not exist.
			File tempDir = new File(environment.getTempRepository());
			if (!tempDir.exists() && !tempDir.mkdirs()) {
				throw new DEXTUploadNJDataParseFailedException(
						String.format("[DEXTNJ: Creating the temporary directory for status file.] The temporary directory[%1$s] creation failed!",
								tempDir.getAbsolutePath()));
			}

			// Make a new temporary file.
			File tempFile = File.createTempFile(Definition.TEMP_FILE_PREFIX_NAME, Definition.TEMP_FILE_SUFFIX_NAME, tempDir);
			File statusFilePath = new File(tempDir, tempFile.getName().concat(
					Definition.EXTENSION_META_FILE_SUFFIX_NAME));

			// Reinitializing the status object.
			status.setLocalFilePath(tempFile.getCanonicalPath());
			status.setLocalFileSize(tempFile.length());
			status.setStatusFilePath(statusFilePath.getCanonicalPath());
			status.setFilename(requestStatus.getFilename());
			status.setFileSize(requestStatus.getFileSize());
			status.setRemotePath(requestStatus.getRemotePath());
			status.setActionType(ExtensionActionType.Preparing);
			status.setModified(requestStatus.getModified());
			status.setKey(statusFilePath.getCanonicalPath());
		} catch (IOException e) {
			throw new DEXTUploadNJExtensionUploadFailedException(
					"[DEXTNJ: Making new status for extension.]", e);
		}

		return status;
	}

	/**
	 * A missing or foreign status file restarts the upload on Preparing and fails it on Attaching.
	 * A mismatch with the client's file description is handled the same way. On a match, the local
	 * size is re-read from disk so the reply reports the bytes actually stored.
	 */
	private ExtensionStatus updateExtensionStatus(Environment environment,
			ExtensionStatus requestStatus) {
		// Make new status object,
		ExtensionStatus status = new ExtensionStatus();

		// Getting the Status Object from the Key of the request status.
		// If status file is not exists, then make a new status file and
		// make a temp file.
		try {
			// The status file must be located in the temporary directory.
			if (!isInTempRepository(environment, requestStatus.getKey())) {
				// A key outside the temp repository is treated like a missing status file, so no
				// file outside that directory is read.
				throw new FileNotFoundException(requestStatus.getKey());
			}

			// Deserialing the status file.
			status = ExtensionStatus.deserialize(requestStatus.getKey());

			// Assign the request key.
			status.setKey(requestStatus.getKey());

			// Reset the action type.
			status.setActionType(requestStatus.getActionType());
		} catch (FileNotFoundException e) {
			if (ExtensionActionType.Preparing == requestStatus.getActionType()) {
				// Make a new status for first uploading files.
				status = makeNewPreparingStatus(environment, requestStatus);
				return status;
			} else if (ExtensionActionType.Attaching == requestStatus
					.getActionType()) {
				throw new DEXTUploadNJExtensionUploadFailedException(String.format(Locale.ENGLISH,
						"[DEXTNJ: Updating the status.] File can not be appended because status information file of the large file upload does not exist.", requestStatus.getKey()));
			}
		}

		// Check the status file is correspond with client status or not.
		if (!validStatus(status, requestStatus)) {
			if (ExtensionActionType.Preparing == requestStatus.getActionType()) {
				// Status is different from client status, so make a new status
				// for the uploading.
				status = makeNewPreparingStatus(environment, requestStatus);
			} else if (ExtensionActionType.Attaching == requestStatus
					.getActionType()) {
				throw new DEXTUploadNJExtensionUploadFailedException(String.format(Locale.ENGLISH,
						"[DEXTNJ: Updating the status.] File can not be appended because status information file of the large file upload does not correspond.", requestStatus.getKey()));
			}
		} else {
			// Reset local file size of the status object.
			File tempFile = new File(status.getLocalFilePath());
			if (tempFile.exists()) {
				status.setLocalFileSize(tempFile.length());
			} else {
				status.setLocalFileSize(0L);
			}
		}

		return status;
	}

	/**
	 * Both paths are made canonical so that ".." segments cannot escape the directory. The
	 * trailing separator keeps a base of "/tmp/up" from accepting "/tmp/upload2/x".
	 */
	private boolean isInTempRepository(Environment environment, String key) {
		if (key == null || key.isEmpty() || environment.getTempRepository() == null)
			return false;
		try {
			String base = new File(environment.getTempRepository()).getCanonicalPath();
			String target = new File(key).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Size, name, client path and modified value must all be equal for the stored status to belong
	 * to the client's file.
	 */
	private boolean validStatus(ExtensionStatus source, ExtensionStatus target) {
		// Are they correspond?
		boolean bSize = source.getFileSize() == target.getFileSize();
		boolean bFilename = source.getFilename().equals(target.getFilename());
		boolean bRemotePath = source.getRemotePath().equals(
				target.getRemotePath());
		boolean bModified = source.getModified().equals(target.getModified());
		if (bSize && bFilename && bRemotePath && bModified) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Items are handled in request order. The DEXT_EXTENSION_ACTION field must come before the
	 * file part, or the file part is added to the collection as an ordinary upload.
	 */
	private ExtensionStatus parseData(Environment env,
			HttpServletRequest request, MultipartCollection collection) {
		FileItem file = null;
		MultipartItem item = null;
		MultipartFormDataParser parser = null;
		String charsetName = env.getCharEncoding();
		String fieldName = null;
		String fieldValue = null;
		ExtensionStatus status = new ExtensionStatus();

		// Making parser.
		if (charsetName == null)
			parser = new MultipartFormDataParser(env, request);
		else
			parser = new MultipartFormDataParser(env, request, charsetName);

		while ((item = parser.parseNextItem(status)) != null) {

			fieldName = item.getFieldName();

			// Items without a field name are skipped.
			if (fieldName == null)
				continue; // Broken field.

			if (MultipartType.Form == item.getItemType()) { // Form Field.
				// Getting the field value.
				fieldValue = item.getValue();

				// Process it according to field value.
				if (fieldName.equals(DEXT_EXTENSION_ACTION)) {
					// Parsing the fieldValue string.
					Scanner scn = new Scanner(fieldValue);
					String[] tokens = null;
					String keyName = null, keyValue = null;
					while (scn.hasNextLine()) {
						// Each line is "name=value". The value is trimmed but the name is not. A
						// line with no "=" or more than one, such as "name=a=b", gets an empty
						// value.
						tokens = scn.nextLine().split("\\=");
						keyName = tokens[0];
						keyValue = (tokens.length == 2) ? tokens[1].trim() : "";
						// make a status object from encoded key.
						if (keyName.equals(DEXT_EXTENSION_ACTION_TYPE)
								&& keyValue
										.equals(DEXT_EXTENSION_ACTION_TYPE_PREPARING)) {
							status.setActionType(ExtensionActionType.Preparing);
						} else if (keyName
								.equals(DEXT_EXTENSION_ACTION_TYPE)
								&& keyValue
										.equals(DEXT_EXTENSION_ACTION_TYPE_ATTACHING)) {
							status.setActionType(ExtensionActionType.Attaching);
						} else if (keyName.equals(DEXT_EXTENSION_ACTION_KEY)) {
							status.setKey(keyValue);
						} else if (keyName.equals(DEXT_EXTENSION_ACTION_NAME)) {
							status.setFilename(keyValue);
						} else if (keyName.equals(DEXT_EXTENSION_ACTION_LOCAL)) {
							status.setRemotePath(keyValue);
						} else if (keyName.equals(DEXT_EXTENSION_ACTION_SIZE)) {
							status.setFileSize(Long.parseLong(keyValue));
						} else if (keyName
								.equals(DEXT_EXTENSION_ACTION_MODIFIED)) {
							status.setModified(keyValue);
						}
					}
					scn.close();

					// Initialize the status information for uploading extension.
					if (status.getActionType() == ExtensionActionType.Preparing) {
						// Make a new status object for a new file upload.
						// Status key is empty when do a initialization prcess.
						if (status.getKey().isEmpty()) {
							status = makeNewPreparingStatus(env, status);
						}
						// Getting the status object for a continuously file
						// upload.
						else {
							status = updateExtensionStatus(env, status);
						}
					}
					// Getting the status object for a appending whole data of
					// the target file.
					else if (status.getActionType() == ExtensionActionType.Attaching) {
						status = updateExtensionStatus(env, status);
					}
					// Otherwise, it's occur an error.
					else {
						throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: Parsing the request data.] There is a large file upload request but the data to DEXT_EXTENSION_ACTION_TYPE is omitted.");
					}
				}
				// Append a field item to collection.
				else {
					collection.addItem(new MultipartFormItem(item));
				}
			} else if (MultipartType.File == item.getItemType()) { // File
																	// Field.
				// Append a field item to collection.
				file = new MultipartFileItem(env, item);

				// Setting the status object.
				if (ExtensionActionType.Attaching == status.getActionType()) {
					// Reset the action type of the status object.
					status.setLocalFileSize(file.getFileSize());
					// Blocks before the last are not added to the collection. Only the block that
					// completes the file changes the status to Done and reaches the servlet.
					if (status.isDone()) {
						status.setActionType(ExtensionActionType.Done);

						// If this file is last attaching block, then append it
						// into file collection.
						collection.addItem(file);
					}
				} else {
					collection.addItem(file);
				}
			}
		}

		return status;
	}
}

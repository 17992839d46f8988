/*
 * Decides once per process whether this component's license permits use, and makes construction
 * fail with DEXTUploadNJAuthenticateFailedException when it does not. The constructor finds the
 * license file (given directly, or chosen from an XML configuration by local host name and IP) and
 * reads its PID, SN, OTP and AUTHKEY lines. An evaluation license is checked against digests of
 * the host name and a recent date; any other license is checked with a license server over HTTP,
 * falling back to a local digest check when the server cannot give an answer. The outcome lives in
 * one static result that can be set only while it is still NotAuthenticated, so the first decided
 * result holds for every later instance. The license file may be rewritten when values are first
 * obtained.
 */
package brarerix.dextuploadnj;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>DEXTUploadNJ 컴포넌트의 인증을 담당하는 컴포넌트</p>
 */
abstract class AuthenticationComponent {
    // 제품번호 접두사
    private static final String PID_PREFIX = "DJNJ";
    
    /**
     * A license counts as evaluation only when both its PID and SN equal these constants, ignoring
     * case.
     */
    private static final String EVALUATION_PID = "BRARERIX";
    private static final String EVALUATION_SN = "BRARERIX";
    /**
     * Number of days, counting today as day 0, for which an evaluation AUTHKEY stays valid;
     * isAvailableEvaluation tries offsets 0 to 29.
     */
    private static final int EVALUATION_LIMIT = 30;
    private static final String HTTP_AUTHENICATION_PATH = "http://license.example/auth/setup.asp";
    /**
     * Form body posted to the server; the positional arguments are PID, SN, upper-cased host name,
     * IP, version, CPU bit width and the domain passed to the constructor.
     */
    private static final String URL_QUERY = "PID=%1$s&SN=%2$s&CName=%3$s&IP=%4$s&VER=%5$s&CPU=%6$s&URL=%7$s";
    // authenticate through http
    private static final int HTTP_AUTHENTICATION_CODE_NOTRY = 0;
    /**
     * Return codes of authenticateThroughHttp, documented on that method;
     * authenticateCertificateLicense maps each one to an AuthenticationResult or an exception.
     */
    private static final int HTTP_AUTHENTICATION_CODE_SERVERPROBLEM = 1;
    private static final int HTTP_AUTHENTICATION_CODE_ILLEGALRESP = 2;
    private static final int HTTP_AUTHENTICATION_CODE_FAIL = 3;
    private static final int HTTP_AUTHENTICATION_CODE_OK = 4;
    private static final int HTTP_AUTHENTICATION_CODE_UNKNOWNERR = 5;
    private static final int HTTP_AUTHENTICATION_CODE_VERSIONERR = 6;
    private static final int HTTP_AUTHENTICATION_CODE_TARGETERR = 7;
    
    /**
     * Shared by every instance and guarded by the two synchronized static accessors; it starts as
     * NotAuthenticated and changes at most once.
     */
    private static AuthenticationResult AUTHENTICATION_RESULT = AuthenticationResult.NotAuthenticated;
    
    public synchronized static AuthenticationResult getAuthenticationResult() {
        // valueOf of the constant's own name yields the same enum constant, so callers get the
        // current value read under the class lock.
        return AuthenticationResult.valueOf(AUTHENTICATION_RESULT.name());
    }
    
    // a new value is set only while the result is NotAuthenticated.
    // so, once the result is set with other value, it can not be changed.
    public synchronized static void setAuthenticationResult(AuthenticationResult result) {
        // Only the first decided value is kept, so later calls are ignored; writing
        // NotAuthenticated is also a no-op, which leaves a later construction free to try again.
        if(AuthenticationResult.NotAuthenticated == AUTHENTICATION_RESULT) {
            AUTHENTICATION_RESULT = result;
        }
    }
    
    /**
     * Each pass reads the shared result: NotAuthenticated runs a full authentication, a failure
     * state throws at once, and Ok or AvailableEvaluation returns. After a successful authenticate
     * the next pass sees the new result and returns, so normally at most two passes run; the
     * three-pass limit ends the loop if authenticate returns without deciding anything.
     */
    AuthenticationComponent(Environment environment, String hostUrl) {
        int tries = 3;
        // avoid an infinite loop. although it will not(probably) loop this is.
        while(tries-->0) { 
            // Because the result is static, a failure decided in an earlier construction makes
            // every later construction throw here without reading the license again.
            switch(getAuthenticationResult()) {
                case NotAuthenticated:
                    String licenseFilePath = getLicenseFilePathFromEnvironment(environment);
                    authenticate(new File(licenseFilePath), hostUrl);
                    break;
                case Fail:
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: The result of an authentication] "
                            +"Authentication has failed. Please contact Example Vendor Inc.");
                case ExpiredEvaluation:
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: The result of an authentication] "
                            +"Evaluation period of the product has expired.");
                case Error:
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: The result of an authentication] "
                            +"Problem occurred in the authentication process.");
                // Both a valid evaluation and a full license let construction finish normally.
                case AvailableEvaluation:
                case Ok:
                    return;
                default:
                    break;
            }
        }

        // Reached only when three passes leave the result undecided; Error then sticks for the
        // process, since the current value is still NotAuthenticated.
        setAuthenticationResult(AuthenticationResult.Error);
        throw new DEXTUploadNJAuthenticateFailedException(
                "[DEXTNJ: The result of an authentication] "
                +"Problem(loop out) occurred in the authentication process.");
    }

    /**
     * An explicit license file path takes precedence; the XML configuration path is used only when
     * the license path is null or blank.
     */
    private String getLicenseFilePathFromEnvironment(Environment env) {
        String licenseFilePath = env.getLicenseFilePath();
        String xmlFilePath = env.getLicenseConfigXmlPath();
        
        if(!StringUtil.isNullOrWhiteSpace(licenseFilePath)) {
            return licenseFilePath.trim();
        }
        if(!StringUtil.isNullOrWhiteSpace(xmlFilePath)) {
            return getProperLicenseFilePath(xmlFilePath.trim());
        }
        throw new DEXTUploadNJAuthenticateFailedException(
                "[DEXTNJ: Getting the file path from the environment object.] "
                +"The path of the license file or license configruation xml file is not set.");
    }

    /**
     * 환경변수에 옵션으로 설정된 구성파일(XML)을 읽어서, 
     * 사용자의 컴퓨터환경(hostname 이나 ip)에 따라 라이선스 파일의 경로를 반환한다.
     */
    private String getProperLicenseFilePath(String xmlFilePath) {
        // The XML must have a root dextuploadnj-licenses with license children carrying type,
        // hostname, ip and path attributes; a missing file, an unparsable document or no license
        // elements all throw without touching the shared result.
        String licenseFilePath = null;
        File xmlFile = new File(xmlFilePath);
        if(!xmlFile.exists()) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    String.format("[DEXTNJ: Reading license configuration file.] "
                            + "The file[%1$s] does not exist.", xmlFilePath));
        }
        
        String hostName = null;
        String ip = null;
        try {
            InetAddress inet = InetAddress.getLocalHost();
            // The host name is upper-cased here but the attributes are compared ignoring case, so
            // the casing in the XML does not matter.
            hostName = inet.getHostName().toUpperCase();
            ip = inet.getHostAddress();
        } catch (UnknownHostException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Reading license configuration file.] "
                    + "The hostname and ip are unknown.", e);
        }
        
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities of the configuration file
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setExpandEntityReferences(false);
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse(xmlFile);
            doc.getDocumentElement().normalize();
        } catch(Exception e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Reading license configuration file.]", e);
        }
        
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        try {
            XPathExpression expr = xpath.compile("/dextuploadnj-licenses/license");
            NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            if(nodes.getLength() == 0) {
                throw new DEXTUploadNJAuthenticateFailedException(
                        "[DEXTNJ: Reading license configuration file.] The XML file has no license elements.");
            }
            
            // license 의 경로를 파악한다.
            String targetPath = null;
            String evalPath = null;
            // The first cert element whose hostname and ip both match this machine wins and stops
            // the scan; each eval element seen before that overwrites evalPath, so the last one
            // encountered is kept.
            for(int i = 0; i < nodes.getLength(); i++) {
                if(((Element)nodes.item(i)).getAttribute("type").equalsIgnoreCase("cert")
                        && ((Element)nodes.item(i)).getAttribute("hostname").equalsIgnoreCase(hostName)
                        && ((Element)nodes.item(i)).getAttribute("ip").equalsIgnoreCase(ip)) {
                    targetPath = ((Element)nodes.item(i)).getAttribute("path");
                    break;
                } else if(((Element)nodes.item(i)).getAttribute("type").equalsIgnoreCase("eval")) {
                    evalPath = ((Element)nodes.item(i)).getAttribute("path");
                }
            }
            
            // 찾아진 경로가 없으면 eval 경로로 대체.(evalPath 역시 없었을 경우, 예외처리.)
            if(StringUtil.isNullOrWhiteSpace(targetPath)) {
                // With no matching cert element and no eval path either, the configuration cannot
                // name a license file for this machine, so reading stops.
                if(StringUtil.isNullOrEmtpy(evalPath)) {
                    throw new DEXTUploadNJAuthenticateFailedException(
                            String.format("[DEXTNJ: Reading license configuration file.] "
                                    + "The license[%1$s, %2$s] element has no the value of the path attribute.",
                                    hostName, ip));
                }
                targetPath = evalPath;
            }
            
            // 상대 경로는 구성파일(XML)이 있는 폴더를 기준으로 한다.
            File target = new File(targetPath);
            if(target.isAbsolute()) {
                licenseFilePath = target.getAbsolutePath();
            } else {
                // A relative path resolves against the configuration file's folder, not the
                // working directory; for example path lic/a.txt in /opt/cfg/licenses.xml becomes
                // /opt/cfg/lic/a.txt.
                licenseFilePath = new File(xmlFile.getParent(), targetPath).getAbsolutePath();
            }
            
        } catch (XPathExpressionException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                        "[DEXTNJ: Reading license configuration file.]", e);
        }
        
        return licenseFilePath;
    }

    /**
     * Reading and the PID/SN check can throw before either branch runs; each branch sets the
     * shared result itself.
     */
    private void authenticate(File licenseFile, String domain) {
        License lic = loadLicenseFromFile(licenseFile);
        if(isEvaluation(lic)) {
            authenticateToEvaluation(lic);
        } else {
            authenticateCertificateLicense(lic, domain);
        }
    }
    
    /**
     * Authentication via HTTP
     *   - try authentication through HTTP(3 seconds timeout)
     *   - Parsing result, and get OTP and AUTHKEY value from sever.
     *   
     * @return int value - 검증에 대한 결과 값(비지니스 로직에서 처리 가능하게 하기 위함)
     *    - 0 : Trial has failed to connect.
     *    - 1 : Server problem(500, 404, etc.)
     *    - 2 : The value a returned from server is invalid.
     *    - 3 : Authentication has failed.
     *    - 4 : Authentication has succeeded.(DEXTUploadNJ can use.)
     *    - 5 : Unknown Error.
     *    - 6 : A usable version is different. 
     *    - 7 : Not Matched Machine 
     */
    private int authenticateThroughHttp(License license, String domain) {
        // Returns one of the HTTP_AUTHENTICATION_CODE values instead of throwing for network or
        // server trouble, so the caller can choose between failing and local checking; only an
        // unresolvable local host throws here.
        InetAddress inet = null;
        try {
            inet = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Authentication by HTTP] "
                    +"The local host name could not be resolved into an address.");
        }
        String hostName = inet.getHostName().toUpperCase();
        String ip = inet.getHostAddress();
        
        String cpu = System.getProperty("sun.arch.data.model");
        // Reduces the JVM's data model property to 64 when it contains 64 and to 32 otherwise.
        cpu = (cpu.indexOf("64") >= 0) ? "64" : "32";

        String data = String.format(URL_QUERY, 
                license.getPid(), license.getSn(), 
                hostName, ip, 
                "1.1.0", 
                cpu, domain);
        // try connection
        int retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
        int statusCode = 0;
        String message = "";
        HttpURLConnection conn = null;
        try {
        	URL url = new URL(HTTP_AUTHENICATION_PATH);
        	conn = (HttpURLConnection) url.openConnection();
        	conn.setConnectTimeout(3000); // 3 seconds timeout
        	conn.setReadTimeout(3000); // 3 seconds timeout
        	conn.setUseCaches(false);
        	conn.setDefaultUseCaches(false);
        	conn.setDoInput(true);
        	// Enabling output makes HttpURLConnection send the form data as a POST body.
        	conn.setDoOutput(true);
        	
        	OutputStreamWriter ow = null;
        	try {
	        	// The body is fully written and the writer closed before getResponseCode, which is
	        	// what sends the request.
	        	ow = new OutputStreamWriter(conn.getOutputStream());
	        	ow.write(data);
	        	ow.flush();
        	} finally {
        		IoUtil.closeIO(ow);
        	}

        	// when fail 시 IOException 처리
        	statusCode = conn.getResponseCode();

        	// get a response from the server
        	InputStreamReader ir = null;
        	BufferedReader br = null;
        	try {
	        	// Lines are joined with no separator, so a reply split over several lines is read
	        	// as one string.
	        	ir = new InputStreamReader(conn.getInputStream(), "UTF-8");
	        	br = new BufferedReader(ir);
	        	String line = null;
	        	
	        	while( (line = br.readLine()) != null){
	        		message = message.concat(line);
	        	}
        	} finally {
        		IoUtil.closeIO(br, ir);
        	}
        	
        	// determine the authentication result
        	// if a response from the server is valid, 
        	// determine the middelware can work, and get the OTP and AUTHKEY.
            if(message == null) {
            	retCode = HTTP_AUTHENTICATION_CODE_SERVERPROBLEM;
            } else {
            	// The reply is upper-cased and split on commas; the first field is a status (600
            	// success, 601 fail, 602 version mismatch, 603 other machine), and on 600 the
            	// second and third fields are the OTP and AUTHKEY.
            	String[] tokens = message.toUpperCase().split(",");
            	if(tokens.length > 0) {
            		// success
            		if (tokens[0].trim().equals("600")) {
            			// These setters replace the license's OTP and AUTHKEY in memory, which is
            			// why authenticateCertificateLicense saves the old values before calling
            			// this method.
            			license.setOtp(tokens[1].trim());
            			license.setAuthkey(tokens[2].trim());
            			retCode = HTTP_AUTHENTICATION_CODE_OK;
            		} else if (tokens[0].trim().equals("601")){
            			// fail
            			retCode = HTTP_AUTHENTICATION_CODE_FAIL;
            		}else if (tokens[0].trim().equals("602")){
            			// a usable version is different.
            			retCode = HTTP_AUTHENTICATION_CODE_VERSIONERR;
            		} else if(tokens[0].trim().equals("603")){
            			// Not Matched Machine 
            			retCode = HTTP_AUTHENTICATION_CODE_TARGETERR;
            		} else {
            			// Any first field other than the four known statuses counts as an illegal
            			// reply.
            			retCode = HTTP_AUTHENTICATION_CODE_ILLEGALRESP;
            		}
            	}else{
            		// unknown exception
            		retCode = HTTP_AUTHENTICATION_CODE_ILLEGALRESP;
            	}
            }

        } catch(MalformedURLException e) {
            retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
        } catch(IOException e) { // includes SocketTimeoutException
            // HttpURLConnection throws IOException from getInputStream for error statuses, after
            // statusCode has been set, so a status of 400 or above means the server answered; a
            // status still 0 means no answer arrived.
            if(statusCode >= 400) {
        		// the server answered with an error status
        		retCode = HTTP_AUTHENTICATION_CODE_SERVERPROBLEM;
        	} else {
        		// the server could not be reached(DNS, blocked network, timeout, etc.)
        		retCode = HTTP_AUTHENTICATION_CODE_NOTRY;
        	}
        } catch(Exception e) {
            // Any other exception, including a 600 reply lacking its OTP or AUTHKEY field, becomes
            // code 5 rather than escaping.
            retCode = HTTP_AUTHENTICATION_CODE_UNKNOWNERR;
        } finally {
        	// Disconnecting is best effort; an error here must not replace the code already
        	// chosen.
        	try{ if(conn != null) { conn.disconnect(); }} catch(Exception e) {}
        }
        
        return retCode;
    }
    
    /**
     * The file holds KEY=value lines; keys other than PID, SN, OTP and AUTHKEY are ignored, and a
     * repeated key keeps its last value.
     */
    private License loadLicenseFromFile(File licenseFile) {
        FileInputStream fs = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        
        License license = new License();
        license.setLicenseFile(licenseFile);
        
        try {
            // 라이선스 파일이 없거나 읽을 수 없으면 예외를 던진다.
            if(!licenseFile.exists()) {
                // File problems are recorded as Error before throwing, so later constructions fail
                // without retrying.
                setAuthenticationResult(AuthenticationResult.Error);
                throw new DEXTUploadNJAuthenticateFailedException(
                        String.format("[DEXTNJ: Getting the license from a file] "
                                + "The license file[%1$s] can not be found.", licenseFile.getCanonicalPath()));
            }
            if(!licenseFile.isFile()) {
                setAuthenticationResult(AuthenticationResult.Error);
                throw new DEXTUploadNJAuthenticateFailedException(
                        String.format("[DEXTNJ: Getting the license from a file] "
                                + "It is not a license file[%1$s].", licenseFile.getCanonicalPath()));
            }
            if(!licenseFile.canRead()) {
                setAuthenticationResult(AuthenticationResult.Error);
                throw new DEXTUploadNJAuthenticateFailedException(
                        String.format("[DEXTNJ: Getting the license from a file] Do not access to the license file[%1$s].",  
                                licenseFile.getCanonicalPath()));
            }
            
            fs = new FileInputStream(licenseFile);
            isr = new InputStreamReader(fs, "UTF-8");
            br = new BufferedReader(isr);
            String line = null;
            String[] tokens = null;
            boolean isFirstLine = true;
            
            while((line = br.readLine()) != null) {
                if(isFirstLine) {
                    // A UTF-8 byte order mark can only occur at the start of the file, so only the
                    // first line is stripped.
                    line = StringUtil.dicardUtf8Bom(line);
                    isFirstLine = false;
                }
                
                // The whole line is upper-cased, values included, and a line is used only when it
                // splits into exactly two parts; a value containing an equals sign is therefore
                // skipped.
                tokens = line.toUpperCase().split("=");
                if(tokens != null && 2 == tokens.length) {
                    if(tokens[0].trim().equalsIgnoreCase("PID")) {
                        license.setPid(tokens[1].trim());
                    }
                    else if(tokens[0].trim().equalsIgnoreCase("SN")) {
                        license.setSn(tokens[1].trim());
                	}
                    else if(tokens[0].trim().equalsIgnoreCase("OTP")) {
                    	license.setOtp(tokens[1].trim());
                	}
                    else if(tokens[0].trim().equalsIgnoreCase("AUTHKEY")) {
                            license.setAuthkey(tokens[1].trim());
                	}
                }
            }
        } catch (FileNotFoundException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Getting the license from a file]", e);
        } catch (UnsupportedEncodingException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Getting the license from a file]", e);
        } catch (IOException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Getting the license from a file]", e);
        } finally {
            IoUtil.closeIO(br, isr, fs);
        }
        
        return license;
    }

    /**
     * Overwrites the license file with the four KEY=value lines built by toFileContent, storing
     * the OTP and AUTHKEY obtained in this run for later runs.
     */
    private void writeLicenseToFile(License license) {
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            fw = new FileWriter(license.getLicenseFile());
            bw = new BufferedWriter(fw);
            bw.write(license.toFileContent());
        } catch (IOException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Updating the license to a target file]", e);
        } finally {
            IoUtil.closeIO(bw, fw);
        }
    }

    /**
     * A blank PID or SN makes the license unusable and records Error; otherwise the result only
     * says whether both fields equal the evaluation constants.
     */
    private boolean isEvaluation(License license) {
        if(StringUtil.isNullOrWhiteSpace(license.getPid())) {
            setAuthenticationResult(AuthenticationResult.Error);
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Checking whether or not the license is evaluation.] "
                    +"The PID(Product ID) does not exist.");
        }
        if(StringUtil.isNullOrWhiteSpace(license.getSn())) {
            setAuthenticationResult(AuthenticationResult.Error);
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Checking whether or not the license is evaluation.] "
                    + "The SN(Serial Number) doese not exist.");
        }
        
        if(EVALUATION_PID.equalsIgnoreCase(license.getPid()) &&
                EVALUATION_SN.equalsIgnoreCase(license.getSn())) {
            return true;
        }
        return false;
    }
    
    private String createDateStringFromToday(int agoDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -agoDays);
        // Concatenates year, Calendar's zero-based month and day of month as plain decimals with
        // no padding or separator; setEvaluationLicense and isAvailableEvaluation build the string
        // the same way, so their digests compare equal.
        return String.format("%1$d%2$d%3$d", 
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
    }
    
    /**
     * Evaluation License 의 라이선스 파일에 없는 OTP와 AUTHKEY 값만을 구해 설정한다.
     */
    private void setEvaluationLicense(License license) {
        // evaluation : hex{md5(hostname)}
        InetAddress inet = null;
        try {
            inet = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Setting the license to the evaluation.] "
                    + "The local host name could not be resolved into an address.");
        }
        String hostName = inet.getHostName().toUpperCase();
        // The OTP ties the evaluation to this machine's upper-cased host name, and the AUTHKEY
        // records the day of first use.
        license.setOtp(SecurityUtil.makeMd5Digest(hostName));
        
        // evaluation : hex{md5(year + month + day)}
        String ymd = createDateStringFromToday(0);
        license.setAuthkey(SecurityUtil.makeMd5Digest(ymd));
    }
    
    private boolean isAvailableEvaluation(License license) {
        /*
         * evaluation : hex{md5(hostname)}
         * evaluation : hex{md5(year + month + day)}
         * evaluation limit as 30 days
         */
        // compare hostname with OTP
        InetAddress inet = null;
        try {
            inet = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Checking whether or not the license is available evaluation.] " 
                    + "The local host name could not be resolved into an address.");
        }
        String hostName = inet.getHostName().toUpperCase();
        // An OTP made on another host, or after a host name change, ends the evaluation at once.
        if( !license.getOtp().equals(SecurityUtil.makeMd5Digest(hostName)) ) {
            return false;
        }
        
        // compare the date string with AUTHKEY in the limit of 30 days
        for(int i=0; i<EVALUATION_LIMIT; i++) {
            // Tries today and each earlier day back to offset 29; for example an AUTHKEY written
            // on the day of first use matches on the 29th day after it at i = 29 and stops
            // matching on the 30th.
            String md5Date = SecurityUtil.makeMd5Digest(createDateStringFromToday(i));
            if(license.getAuthkey().equalsIgnoreCase(md5Date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both values blank means first use: they are generated and saved, starting the evaluation
     * period; both present means they are checked; exactly one present is treated as a damaged
     * file.
     */
    private void authenticateToEvaluation(License license) {
        // if otp, authkey are empty, set its values and write to the file
        // if there is a setting value, check compatibility.
        String otp = license.getOtp();
        String authkey = license.getAuthkey();
        if( (StringUtil.isNullOrWhiteSpace(otp)) && (StringUtil.isNullOrWhiteSpace(authkey)) ) {
            setEvaluationLicense(license);
            writeLicenseToFile(license);
            setAuthenticationResult(AuthenticationResult.AvailableEvaluation);
        } else if(!StringUtil.isNullOrWhiteSpace(otp) && !StringUtil.isNullOrWhiteSpace(authkey)) {
            if(isAvailableEvaluation(license)) {
                setAuthenticationResult(AuthenticationResult.AvailableEvaluation);
            } else {
                // Expiry is recorded before throwing, so the shared result makes later
                // constructions fail too.
                setAuthenticationResult(AuthenticationResult.ExpiredEvaluation);
                throw new DEXTUploadNJAuthenticateFailedException(
                        "[DEXTNJ: Authenticating as the evaluation license.] "
                        + "Evaluation period of the product has expired.");
            }
        } else {
            setAuthenticationResult(AuthenticationResult.Error);
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Authenticating as the evaluation license.] "
                    + "It is an evaluation license that OTP or AUTHKEY information is missing.");
        }
    }

    /**
     * Local Authentication
     * 
     * @return 로컬 인증의 성공 여부
     */
    private boolean authenticateLocally(License license) {
        // Offline check for a full license: recomputes the OTP from PID, SN and host name written
        // twice, then the AUTHKEY from PID, SN, host name and that OTP, and compares both with the
        // file ignoring case.
        InetAddress inet = null;
        try {
            inet = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Locally Authenticating.] "
                    +"The local host name could not be resolved into an address.");
        }
        String hostName = inet.getHostName().toUpperCase();
        // real OTP = hex{md5( concat("PID"+"SN"+hostname +"PID"+"SN"+hostname) )}
        // real AUTHKEY = hex{md5( concat("PID"+"SN"+hostname + real OTP) )}
        String otp = SecurityUtil.makeMd5Digest(String.format("%1$s%2$s%3$s%1$s%2$s%3$s", 
                license.getPid(), license.getSn(), hostName));
        String auth = SecurityUtil.makeMd5Digest(String.format("%1$s%2$s%3$s%4$s", 
                license.getPid(), license.getSn(), hostName, otp));
        
        if(otp.equalsIgnoreCase(license.getOtp()) && auth.equalsIgnoreCase(license.getAuthkey())) {
            return true;
        }
        return false;
    }

    private void authenticateCertificateLicense(License license, String domain) {
        // if otp, authkey is exist in license, check with server.
        // if there is a problem with the server connection, check in local.
        String otp = license.getOtp();
        String authkey = license.getAuthkey(); 
        // PID values are upper-cased on load, so this prefix test against the uppercase constant
        // is effectively case-insensitive for the file contents.
        if(!license.getPid().startsWith(PID_PREFIX)) {
            setAuthenticationResult(AuthenticationResult.Fail);
            throw new DEXTUploadNJAuthenticateFailedException(
                    String.format("[DEXTNJ: Authenticating as the certificated license.] "
                            + "Your license[%1$s] is not acceptable for this product. "
                            + "Please make sure your license.", license.getPid()));
        }
        
        // With no stored values the server is the only source for them; without a server answer
        // nothing is stored and the error is thrown.
        if( (StringUtil.isNullOrWhiteSpace(otp)) && (StringUtil.isNullOrWhiteSpace(authkey)) ) {
            int code = authenticateThroughHttp(license, domain);
            switch(code) {
                case HTTP_AUTHENTICATION_CODE_OK:
                    // Saves the server's OTP and AUTHKEY to the file so later runs take the branch
                    // that also permits a local fallback.
                    writeLicenseToFile(license);
                    setAuthenticationResult(AuthenticationResult.Ok);
                    break;
                case HTTP_AUTHENTICATION_CODE_FAIL:
                    setAuthenticationResult(AuthenticationResult.Fail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "Server authentication has failed. "
                            + "Please make sure the PID(Product ID), SN(Serial Number) and try again.");
                case HTTP_AUTHENTICATION_CODE_NOTRY:
                    // Leaving the result NotAuthenticated means only this construction fails; a
                    // later one retries the server.
                    setAuthenticationResult(AuthenticationResult.NotAuthenticated);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "Server authentication can not be tried. "
                            + "Internet access is blocked or filtered, or 'license.example' can not be found from DNS.");
                case HTTP_AUTHENTICATION_CODE_ILLEGALRESP:
                    setAuthenticationResult(AuthenticationResult.NotAuthenticated);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "There is a problem with authentication result. Please contact Example Vendor Inc.");
                case HTTP_AUTHENTICATION_CODE_SERVERPROBLEM:
                    setAuthenticationResult(AuthenticationResult.NotAuthenticated);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "Server authentication error(500, 404, etc.) occurred. Please contact Example Vendor Inc.");
                case HTTP_AUTHENTICATION_CODE_UNKNOWNERR:
                    setAuthenticationResult(AuthenticationResult.NotAuthenticated);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "There is a problem during authentication process. Please contact Example Vendor Inc.");
                case HTTP_AUTHENTICATION_CODE_VERSIONERR: // an usable version is differrent
                    // Version and machine mismatches are permanent failures for the process,
                    // unlike connection problems.
                    setAuthenticationResult(AuthenticationResult.Fail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "Your license can not use current product. "
                            + "Please change the product with proper version, or purchase MT license.");
                case HTTP_AUTHENTICATION_CODE_TARGETERR: // Not Matched Machine 
                    setAuthenticationResult(AuthenticationResult.Fail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "Your license is already used at another server. "
                            + "If you want to check an available server of the license, "
                            + "please visit our site and modify your information(installation) of the license.");
                default:
                    break;
            }
        } else if(StringUtil.isNullOrWhiteSpace(otp) || StringUtil.isNullOrWhiteSpace(authkey)) {
            // OTP 또는 AUTHKEY가 없다면, 오류..
            setAuthenticationResult(AuthenticationResult.Error);
            throw new DEXTUploadNJAuthenticateFailedException(
                    "[DEXTNJ: Authenticating as the certificated license.] "
                    + "It is a license that the OTP or AUTHKEY information is missing.");
        } else {
            // Copies taken before the server call, because a 600 reply overwrites the license's
            // OTP and AUTHKEY.
            String tempOTP = license.getOtp();
            String tempAUTHKEY = license.getAuthkey(); 
            int code = authenticateThroughHttp(license, domain);
            switch(code) {
                case HTTP_AUTHENTICATION_CODE_OK:
                    // Success needs both the server's acceptance and the stored values matching
                    // the ones it returns, ignoring case.
                    if(tempOTP.equalsIgnoreCase(license.getOtp()) && 
                            tempAUTHKEY.equalsIgnoreCase(license.getAuthkey())) {
                        setAuthenticationResult(AuthenticationResult.Ok);
                    } else {
                        setAuthenticationResult(AuthenticationResult.Fail);
                        throw new DEXTUploadNJAuthenticateFailedException(
                                "[DEXTNJ: Authenticating as the certificated license.] "
                                + "Server authentication has failed. OTP, AUTHKEY do not match.");
                    }
                    break;
                case HTTP_AUTHENTICATION_CODE_FAIL:
                    setAuthenticationResult(AuthenticationResult.Fail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "Server authentication has failed. "
                            + "Please make sure the PID(Product ID), SN(Serial Number) and try again.");
                case HTTP_AUTHENTICATION_CODE_NOTRY:
                case HTTP_AUTHENTICATION_CODE_ILLEGALRESP:
                case HTTP_AUTHENTICATION_CODE_SERVERPROBLEM:
                case HTTP_AUTHENTICATION_CODE_UNKNOWNERR:
                    // When the server gives no usable answer, the stored values are checked
                    // against the locally computed digests instead.
                    if(authenticateLocally(license)) {
                        setAuthenticationResult(AuthenticationResult.Ok);
                    } else {
                        setAuthenticationResult(AuthenticationResult.Fail);
                        throw new DEXTUploadNJAuthenticateFailedException(
                                "[DEXTNJ: Authenticating as the certificated license.] "
                                + "Local authentication has failed.");
                    }
                    break;
                case HTTP_AUTHENTICATION_CODE_VERSIONERR: // an usable version is differrent
                    setAuthenticationResult(AuthenticationResult.Fail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "Your license can not use current product. " 
                            + "Please change the product with proper version, or purchase MT license.");
                case HTTP_AUTHENTICATION_CODE_TARGETERR: // Not Matched Machine 
                    setAuthenticationResult(AuthenticationResult.Fail);
                    throw new DEXTUploadNJAuthenticateFailedException(
                            "[DEXTNJ: Authenticating as the certificated license.] "
                            + "Your license is already used at another server. "
                            + "If you want to check an available server of the license, "
                            + "please visit our site and modify your information(installation) of the license.");
                default:
                   break;
            } 
        }
    }
    
    /**
     * <p>DEXTUploadNJ 컴포넌트의 라이선스 정보를 관리하는 클래스</p>
     */
    private class License {
        /**
         * Filled from the license file, where every value was upper-cased on load; OTP and AUTHKEY
         * may also be replaced by the server reply or by evaluation setup.
         */
        private String pid;
        private String sn;
        private String otp;
        private String authkey;
        private File licenseFile; // licenseFile은 file정보는 저장될 필요가 없다.
        
        public String getPid() {
            return this.pid;
        }
        public void setPid(String pid) {
            this.pid = pid;
        }
        public String getSn() {
            return this.sn;
        }
        public void setSn(String sn) {
            this.sn = sn;
        }
        public String getOtp() {
            return otp;
        }
        public void setOtp(String otp) {
            this.otp = otp;
        }
        public String getAuthkey() {
            return authkey;
        }
        public void setAuthkey(String authkey) {
            this.authkey = authkey;
        }
        public File getLicenseFile() {
            return this.licenseFile;
        }
        public void setLicenseFile(File licenseFile) {
            this.licenseFile = licenseFile;
        }
        /*
         * 시스템의 개행 문자로 개행 처리된 문자열
         * not contains BOM
         */
        public String toFileContent() {
            // Uses the platform line separator; null fields come out as the text null through
            // String.format.
            String ls = System.getProperty("line.separator");
            
            StringBuilder sb = new StringBuilder();
            // Key names match those loadLicenseFromFile recognizes, so a written file reads back
            // into the same values.
            sb.append(String.format("PID=%1$s%2$s", this.getPid(), ls));
            sb.append(String.format("SN=%1$s%2$s", this.getSn(), ls));
            sb.append(String.format("OTP=%1$s%2$s", this.getOtp(), ls));
            sb.append(String.format("AUTHKEY=%1$s%2$s", this.getAuthkey(), ls));
            
            return sb.toString();
        }
        @Override
        public String toString() {
            // Same text as the file content, which includes the OTP and AUTHKEY.
            return toFileContent();
        }
    }
}

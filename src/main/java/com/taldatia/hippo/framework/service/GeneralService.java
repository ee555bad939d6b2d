/*
 * Starts and stops one remote service. startService loads the implementation class named in
 * implObjectName and exports it over RMI with the Hippo socket factories. It then passes it the
 * properties parsed from the attributes string and a logger, runs init and start, records it in
 * LocalServiceContainer and binds it through the inherited bindService. stopService reverses this
 * by stopping, unexporting and unbinding the instance. serviceImpl, serviceStub and logger are set
 * by startService and stay null until it reaches them; stopService clears serviceImpl and logger.
 */
package com.taldatia.hippo.framework.service;

import com.taldatia.hippo.framework.admin.AdminUtil;
import com.taldatia.hippo.framework.common.ServiceWithJNDIMBeanSupport;
import com.taldatia.hippo.framework.logging.Logger;
import com.taldatia.hippo.framework.socket.HippoClientSocketFactory;
import com.taldatia.hippo.framework.socket.HippoServerSocketFactory;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

public class GeneralService extends ServiceWithJNDIMBeanSupport implements GeneralServiceMBean {
    protected DefaultServiceImpl serviceImpl = null;

    public void setRmiPort(String rmiPort) {
        this.rmiPort = rmiPort;
    }

    public String getRmiPort() {
        return rmiPort;
    }

    /**
     * RMI stub returned by exportObject and handed out by getServerRef; it is null before
     * startService exports the object.
     */
    protected Remote serviceStub = null;

    protected String implObjectName = "";
    protected String attributes = null;
    protected Logger logger = null;

    /**
     * When true, startService adds a console appender next to the file appender; it has no effect
     * when no log file name is set.
     */
    protected boolean toConsole = false;

    /**
     * Kept as a string; an empty value or "0" makes startService use port 33299 with the factories
     * from getInstance.
     */
    protected String rmiPort = "0";
    public String getName() {
        return implObjectName;
    }

    public void setImplObjectName(String objectName) {
        this.implObjectName = objectName;
    }

    public String getImplObjectName() {
        return implObjectName;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public String getAttributes() {
        return attributes;
    }

    public GeneralService() {
    }

    public void setToConsole(boolean b) {
        this.toConsole = b;
    }

    public boolean isToConsole() {
        return this.toConsole;
    }
    public Object getServerRef() {
        return serviceStub;
    }
    public void startService()
            throws Exception {
        try {
            // The class named by implObjectName must be a DefaultServiceImpl with a public
            // no-argument constructor; otherwise this throws and the generic handler below
            // rethrows.
            serviceImpl = (DefaultServiceImpl) Class.forName(implObjectName).newInstance();

            RMIClientSocketFactory csf = new HippoClientSocketFactory();
            RMIServerSocketFactory ssf = new HippoServerSocketFactory();

            int iRmiPort = 0;
            // A non-numeric rmiPort makes parseInt throw NumberFormatException, which reaches the
            // generic catch.
            if (rmiPort != null && rmiPort.length() != 0) {
                iRmiPort = Integer.parseInt(rmiPort);
            }

            // Port 0 is not passed on to RMI; it is replaced by 33299, and the freshly built
            // factories are swapped for the ones from getInstance.
            if (iRmiPort == 0) {
                iRmiPort = 33299;
                csf = HippoClientSocketFactory.getInstance();
                ssf = HippoServerSocketFactory.getInstance();
            }
            serviceImpl.setRmiPort(iRmiPort);
            // Export happens before property parsing and init, so a failure in any later step
            // leaves an exported object, which the generic catch unexports.
            serviceStub = UnicastRemoteObject.exportObject(serviceImpl, iRmiPort, csf, ssf);

            // attributes hold key=value pairs separated by ';', ',' or whitespace
            if (attributes != null && attributes.trim().compareTo("") != 0) {
                Properties properties = new Properties();
                String blanks = "; ,\t\n\r";
                String blankseq = blanks + "=";

                // returnDelims is true, so delimiters come back as tokens, and each
                // nextToken(delims) call also changes the delimiter set for later calls.
                StringTokenizer st = new StringTokenizer(attributes, blankseq, true);
                String key = null;
                String value = null;

                while (st.hasMoreTokens()) {
                    // Resets the delimiters to include '=' so that a key ends at '=';
                    // single-delimiter tokens such as ';' or ' ' are skipped.
                    key = st.nextToken(blankseq);
                    if (key.trim().equals("") || blanks.indexOf(key) >= 0) {
                        continue;
                    }
                    // The token after a key must be '=' alone. For "a b=1" the token after "a" is
                    // " ", so parsing stops with a message and the pairs read so far are kept.
                    if (!st.nextToken(blankseq).trim().equals("=")) {
                        System.err.println("Could not parse properties string: " + attributes);
                        break;
                    }

                    value = "";
                    if (st.hasMoreTokens()) {
                        // Value delimiters leave out '=', so "url=a=b" gives the value "a=b". For
                        // "k= ;" the next token is " ", which the check below turns into an empty
                        // value, as does a trailing "k=".
                        value = st.nextToken(blanks);
                    }
                    if (blanks.indexOf(value) >= 0) {
                        value = "";
                    }

                    properties.setProperty(key.trim(), value.trim());
                    System.out.println("the generalservice property = "+key+" = "+value);
                }
                // setProperties is called only when at least one pair was parsed.
                if(properties.size()>0)
                    serviceImpl.setProperties(properties);
            }
            if( getLogFileName()!=null
                    && !getLogFileName().isEmpty()
                    ){
                // The logger name is the log file name with '/' replaced by '.', e.g. "svc/a.log"
                // becomes "svc.a.log".
                logger = Logger.getLogger(getLogFileName().replace('/','.'));
                // Removing the appenders and turning off additivity below make this logger write
                // only to the appenders added here, not to those of parent categories.
                logger.getCategory().removeAllAppenders();

                // This appender is never attached; it only supplies the layout, append flag,
                // encoding and rolling limits that are copied onto the fileAppender built below.
                FileAppender appender = new RollingFileAppender();
                    appender.setLayout(new org.apache.log4j.PatternLayout("%d %-5p [%c] %m%n"));

                org.apache.log4j.Layout layout = appender.getLayout();

                logger.getCategory().setAdditivity(false);


                    String serverName = System.getProperty("com.taldatia.hippo.framework.admin.serverName","");
                    // The log path is <class location>../log/[serverName/]<logFileName>;
                    // serverName comes from a system property and adds a subdirectory only when
                    // non-empty.
                    String logDir = AdminUtil.getPathOfClass(GeneralService.class)+"../log/";
                    if(serverName.compareTo("")!=0)
                        logDir += serverName+"/";
                    File logFile = new File(logDir+getLogFileName());
                    // mkdir creates only the last missing directory, so the directory above it
                    // must already exist.
                    if(logFile.getParentFile().exists()== false){
                        logFile.getParentFile().mkdir();
                    }
                    if(logFile.exists()== false)
                        logFile.createNewFile();
                    String fileName = logFile.getCanonicalPath();
                    // A new appender of the template's class is created by reflection, which needs
                    // a public no-argument constructor.
                    org.apache.log4j.FileAppender fileAppender = (org.apache.log4j.FileAppender) Class.forName(appender.getClass().getName()).newInstance();
                    fileAppender.setLayout(layout);
                    fileAppender.setFile(fileName);
                    fileAppender.setAppend(appender.getAppend());
                    fileAppender.setEncoding(appender.getEncoding());
                    // activateOptions opens the file given to setFile, so setFile must come first.
                    fileAppender.activateOptions();
                    if(fileAppender instanceof RollingFileAppender){
                        RollingFileAppender rfileappender = (RollingFileAppender) fileAppender;
                        rfileappender.setMaxBackupIndex(((RollingFileAppender)appender).getMaxBackupIndex());
                        rfileappender.setMaximumFileSize(((RollingFileAppender)appender).getMaximumFileSize());
                    }
                    logger.getCategory().addAppender(fileAppender);
                if(isToConsole()==true){
                    // The console appender shares the file appender's layout, so both print the
                    // same pattern.
                    ConsoleAppender consoleAppender = new ConsoleAppender(layout);
                    logger.getCategory().addAppender(consoleAppender);
                }
            }else{
                // Without a log file name the service gets the default logger.
                logger = Logger.getDefaultLogger();
            }
            // The logger is set before init so that init and start can already log; registration
            // and JNDI binding come last.
            serviceImpl.setLogger(logger);

            serviceImpl.init();
            serviceImpl.start();
            LocalServiceContainer.registerService(serviceImpl.getJndiNamePrefix(),serviceImpl);
            bindService();
        } catch (RemoteException ex) {
            // A RemoteException skips the unexport done in the generic handler and is rethrown as
            // is.
            log.error("export objext exception,pls check the rmi port is free.");
            log.exception(ex);
            throw ex;
        } catch (Exception e) {
            log.exception(e);
            try {
                // A forced unexport undoes the export; any exception here is ignored, for instance
                // when the object was never exported.
                UnicastRemoteObject.unexportObject(serviceImpl, true);
            } catch (Exception notExported) {
            }
            throw e;
        }
    }


    /**
     * Reads serviceImpl, so it only works after startService has created the instance and before
     * stopService clears it.
     */
    public String getContextName(){
        return serviceImpl.getJndiNamePrefix();
    }
    public void stopService() {
        try {
            if (serviceImpl != null) {
                serviceImpl.stop();
                try{
                    // An unexport failure is only logged, and unbindService still runs.
                    UnicastRemoteObject.unexportObject(serviceImpl,true);
                }catch (Exception ex){
                    log.exception(ex);
                }
                unbindService();
                // Clearing serviceImpl makes a second stopService call skip the shutdown steps.
                serviceImpl = null;
                logger = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.exception(e);
        }
        System.out.println("EventService is stopped");
    }



}

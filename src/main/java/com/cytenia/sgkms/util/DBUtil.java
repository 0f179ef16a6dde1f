package com.cytenia.sgkms.util;

import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.system.EnumSysMessages;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;
import com.cytenia.system.ProcessExecutor;
import com.cytenia.system.ServiceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DBUtil.java
 * 
 * Database utility class.
 * Manages database connection and configuration
 * 
 *  
 */
public class DBUtil {

    private final static Logger logger = LogManager.getLogger();
    
    /**
     * Shared by every query method; none of them checks for null, so connectMySQLDB must succeed
     * before any query runs.
     */
    private static Connection conn = null;
    
    public static DBConfig dbConfig = null;

    /**
     * Connect to MySQL database.
     * Use the loaded database configuration to connect to the database.
     * 
     * @return true if connected, false if no configuration is loaded.
     * @throws SQLException 
     */
    public static boolean connectMySQLDB() throws SQLException
    {
        // A live connection is reused, so a config change after connecting has no effect until
        // this one fails the 3-second validity check.
        if( conn != null && conn.isValid(3) )
            return true;
        
        if( dbConfig == null )
            return false;

        // Always connects to localhost and to information_schema, which is the schema the keyring
        // plugin lookup queries unqualified.
        String url = "jdbc:mysql://localhost:" + dbConfig.port + "/information_schema?useSSL=false";
        // loadDBConfig never sets a password; a missing one is passed as none.
        conn = DriverManager.getConnection(url, dbConfig.user,
                dbConfig.password == null ? null : String.valueOf(dbConfig.password));
        return true;
    }
    
    /**
     * Get MySQL version.
     * 
     * @return String 
     * Returns MySQL version, in x.y.z format as expected.
     */
    public static String getMySQlVersion()
    {
        Statement st = null;
        ResultSet rs = null;
        String version = null;

        try 
        {
            st = conn.createStatement();
            rs = st.executeQuery("SELECT VERSION()");
            if( rs.next() )
            {
               version = rs.getString(1);
               // Strips any distribution suffix, so "5.7.21-log" becomes "5.7.21", the x.y.z form
               // isMySQLTDESupported requires.
               int dash = version.indexOf('-');

               if( dash > 0)
               {
                   version = version.substring(0, dash);
               }
            }
        }
        catch( SQLException ex )
        {
            // On failure the warning is logged and null is returned, which isMySQLTDESupported
            // treats as unsupported.
            logger.log(Level.WARN, "", ex);
        }
        finally
        {
           try 
             {
                 if (rs != null) rs.close();
                 if (st != null) st.close();
             } 
             catch (SQLException ex) {
             }  
        }
     
        return version;
    }
    
    /**
     * Check if we support to enable TDE in the MySQL version.
     * 
     * @param version - The MySQL version
     * @return boolean
     * Returns true if MySQL supports TDE otherwise false.
     */
    public static boolean isMySQLTDESupported(String version)
    {
        if( version == null )
            return false;
        
        String[] verSplit = version.split("\\.");
        
        if( verSplit.length != 3 )
            return false;

        int major, minor, build;
        
        try
        {
            major = Integer.parseInt(verSplit[0]);
            minor = Integer.parseInt(verSplit[1]);
            build = Integer.parseInt(verSplit[2]);
        }
        catch( NumberFormatException ex )
        {
            return false;
        }
        
        // Supported from 5.7.12 on: 5.7.11 gives false, 5.7.12 and 5.8.0 give true, and any major
        // above 5, such as 8.0.0, gives true.
        return (( major == 5 && minor == 7 && build >= 12 ) || 
                ( major == 5 && minor > 7 ) || 
                ( major > 5 ));
    }
    
    /**
     * Check if TDE is enable in the MySQL database.     
     * 
     * @return boolean
     * Returns true if TDE is enabled, otherwise false.
     */
    public static boolean isMySQLTDEActivated()
    {
        Statement st = null;
        ResultSet rs = null;
        boolean result = false;

        try 
        {
            st = conn.createStatement();
            // Any row means active, whatever PLUGIN_STATUS says, so an installed but inactive
            // keyring plugin still returns true.
            rs = st.executeQuery("SELECT PLUGIN_NAME, PLUGIN_STATUS FROM PLUGINS WHERE PLUGIN_NAME LIKE 'keyring%';");
            if( rs.next() )
                result = true;
        }
        catch( SQLException ex )
        {
            // A query error reports TDE as not active rather than throwing.
            logger.log(Level.WARN, "", ex);
        }
        finally
        {
            try 
            {
                if (rs != null) rs.close();
                if (st != null) st.close();
            } 
             catch (SQLException ex) {
             }
        }       
     
        return result;
    }
    
    /**
     * Rotate MySQL Master Key
     * 
     * @return void ( Throws exception if error happen. )
     * @throws java.sql.SQLException
     */
    public static void rotateMySQLDBKey() throws SQLException
    {
        // If this throws, the statement is closed and the rotation time is not saved.
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("ALTER INSTANCE ROTATE INNODB MASTER KEY;");
        }
        // The rotation time in milliseconds is saved only after the server accepts the rotation.
        SGKms.saveProperty("mmk.rd", String.valueOf(System.currentTimeMillis()));
    }
    
    /**
     * Load DB configs. stored into config file.
     * 
     * @param filename - Configuration file name.
     * @return true on success, false otherwise.
     */
    public static boolean loadDBConfig(String filename)
    {
        Properties props = new Properties();
        
        try (InputStream is = new FileInputStream(new File(filename)))
        {
            props.load( is );
            // A fresh config replaces the old one only after the file loads; the password is left
            // null.
            dbConfig = new DBConfig();
            // Missing keys fall back to port 3306 and user root.
            dbConfig.setPort(props.getProperty("dbport", "3306"));
            dbConfig.setUser(props.getProperty("dbuser", "root"));
        }
        catch( Exception e )
        {
            logger.log(Level.WARN, "", e);
            // On any failure dbConfig keeps its previous value and false is returned.
            return false;
        }

        return true;
    }
    
    /**
     * Save database configurations
     * 
     * @param path - Folder path to save the file
     * @param filename - File to create and save the configurations.
     * @return true on success, false otherwise.
     */
    public static boolean saveDBConfig(String path, String filename)
    {
        // With no config loaded nothing is written.
        if( dbConfig == null )
            return false;
        
        try 
        {
             // Create the folder for configuration files
            File cfgFolder = new File(path);
            if( !cfgFolder.exists() ) 
                cfgFolder.mkdir();

            Properties props = new Properties();
            props.setProperty("dbport", dbConfig.getPort());
            // The password is never written to the file, only port and user.
            props.setProperty("dbuser", dbConfig.getUser());

            File f = new File(path + "/" + filename);
            try (OutputStream out = new FileOutputStream( f )) {
                props.store(out, "Database properties");
            }
        } 
        catch (Exception e )
        {
            logger.log(Level.WARN, "", e);
            return false;
        }
        
        return true;
    } 
    
    /**
     * Enable TDE in the MySQL database.
     *
     * @return true on suceess, otherwise false.
     * @throws com.cytenia.system.MaxPwTryiesException - When max password attempts applies.
     * @throws com.cytenia.system.OperationCancelledException - When the operation is cancelled.
     * @throws com.cytenia.system.NullUserInfoListenerException - When there is NULL UserInfoListene object.
     */
    public static boolean enableTDE() throws MaxPwTryiesException, OperationCancelledException, NullUserInfoListenerException 
    {
        ProcessExecutor.ResultInfo result = null;
        logger.log(Level.INFO, ResourceManager.getString("log.info.tde.enable.begin"));

        File dest = null;
        String configFile;
        
        try 
        {   
            // The Debian-style path is preferred; /etc/my.cnf is used otherwise, even if it does
            // not exist.
            if(new File("/etc/mysql/mysql.conf.d/mysqld.cnf").exists()) 
            {
                configFile = "/etc/mysql/mysql.conf.d/mysqld.cnf";
            }
            else
            {
                configFile = "/etc/my.cnf";
            }    

            URL inputUrl = DBUtil.class.getResource("/scripts/enable-tde");
            // The bundled script is copied to a temp file because a classpath resource cannot be
            // run directly; the finally block deletes it on every path.
            dest = File.createTempFile("e-tde", ".sh");
            FileUtils.copyURLToFile(inputUrl, dest);

            if( !dest.setExecutable(true) )
            {
                logger.log(Level.INFO, ResourceManager.getString("log.error.script.not_exec", dest.getAbsoluteFile()));
                return false;
            }  

            // To parse and catch ENTER_SUDO_PW message
            List<ProcessExecutor.ParseOutput> authCodes = Arrays.asList(EnumSysMessages.SYS_ENTER_SUDO_PW);
            // Any output counts as an error, because stderr is merged into stdout and the command
            // is expected to finish silently.
            List<ProcessExecutor.ParseOutput> errCodes = Arrays.asList(EnumSysMessages.ANY_OUTPUT);
            // sudo -S reads the password from stdin, so the SYS_ENTER_SUDO_PW prompt can be
            // answered through ProcessExecutor.
            String[] command = {"/bin/bash", "-c", "/usr/bin/sudo -S " + dest.getAbsolutePath() + " " + configFile + " 2>&1"};           
            logger.log(Level.DEBUG, command[2]);
            result = ProcessExecutor.getInstance().runCommand(command, errCodes, null, authCodes, null);        
        }
        catch(MaxPwTryiesException | OperationCancelledException | NullUserInfoListenerException ex )
        {
            logger.log(Level.ERROR, "", ex);
            // Password-limit, cancel and missing-listener failures are rethrown so the caller can
            // tell them apart from a plain failure.
            throw ex;
        } catch (IOException ex) {
            logger.log(Level.ERROR, "", ex);
            return false;
        }
        finally
        {
            if( dest != null )
                dest.delete();
        }
        
        if( result == null ) {
            logger.log(Level.ERROR, ResourceManager.getString("log.info.sgamanager.run.nullresult"));
            return false;
        }
        else if( result.resultCode != EnumSysMessages.ANY_OUTPUT )
        {
            logger.log(Level.INFO, ResourceManager.getString("log.info.tde.enabled", configFile));
            SGKms.saveProperty("mmk.gd", String.valueOf(System.currentTimeMillis()));
            return true;
        }
        else
        {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.tde.enable", configFile));
            return false;
        }        
    }  
    
    /**
     * Restart MySQL server service.
     * 
     * @throws MaxPwTryiesException
     * @throws NullUserInfoListenerException
     * @throws OperationCancelledException 
     * @throws com.cytenia.system.ServiceNotFoundException 
     */
    public static void restartMySQLService() throws MaxPwTryiesException, NullUserInfoListenerException, OperationCancelledException, ServiceNotFoundException 
    {
        logger.log(Level.INFO, ResourceManager.getString("log.info.mysql.restarting"));
        
        try {
            runMySQLService("restart", "error.mysql.restart");
        }
        catch(MaxPwTryiesException | NullUserInfoListenerException | OperationCancelledException | ServiceNotFoundException ex )
        {
            logger.log(Level.ERROR, "", ex);
            throw ex;
        }
    }   
    
    /**
     * Stop MySQL server service.
     * 
     * @throws MaxPwTryiesException
     * @throws NullUserInfoListenerException
     * @throws OperationCancelledException
     * @throws com.cytenia.system.ServiceNotFoundException 
     */    
    public static void stopMySQLService() throws MaxPwTryiesException, NullUserInfoListenerException, OperationCancelledException, ServiceNotFoundException 
    {
        logger.log(Level.INFO, ResourceManager.getString("log.info.mysql.stopping"));
        
        try {
            runMySQLService("stop", "error.mysql.stop");
        }
        catch(MaxPwTryiesException | NullUserInfoListenerException | OperationCancelledException | ServiceNotFoundException ex )
        {
            logger.log(Level.ERROR, "", ex);
            throw ex;
        }
    }  
    
    /**
     * Start MySQL server service.
     * 
     * @throws MaxPwTryiesException
     * @throws NullUserInfoListenerException
     * @throws OperationCancelledException
     * @throws com.cytenia.system.ServiceNotFoundException 
     */    
    public static void startMySQLService() throws MaxPwTryiesException, NullUserInfoListenerException, OperationCancelledException, ServiceNotFoundException 
    {
        logger.log(Level.INFO, ResourceManager.getString("log.info.mysql.starting"));
        
        try {
            runMySQLService("start", "error.mysql.start");
        }
        catch(MaxPwTryiesException | NullUserInfoListenerException | OperationCancelledException | ServiceNotFoundException ex )
        {
            logger.log(Level.ERROR, "", ex);
            throw ex;
        }
    }  

    /**
     * Runs the MySQL service script with the given action through sudo. The service's output is
     * discarded; its exit status alone is printed and checked, and a failure throws
     * ServiceNotFoundException with the message under errorKey.
     */
    private static void runMySQLService(String action, String errorKey) throws MaxPwTryiesException,
            NullUserInfoListenerException, OperationCancelledException, ServiceNotFoundException {
        // To parse and catch ENTER_SUDO_PW message
        List<ProcessExecutor.ParseOutput> authCodes = Arrays.asList(EnumSysMessages.SYS_ENTER_SUDO_PW);
        String[] command = {"/bin/bash", "-c", "/usr/bin/sudo -S $(which service) " + getMySQLDaemonName() + " " + action + " > /dev/null 2>&1; echo $?"};

        logger.log(Level.DEBUG, command[2]);
        ProcessExecutor.ResultInfo result = ProcessExecutor.getInstance().runCommand(command,
                Arrays.asList(EnumSysMessages.NON_ZERO_OUTPUT), null, authCodes, null);
        if (result.resultCode == EnumSysMessages.NON_ZERO_OUTPUT) {
            throw new ServiceNotFoundException(ResourceManager.getString(errorKey));
        }
    }

    /**
     * These fields are public and not final, so other code can change them and alter how
     * getMySQLDaemonName looks up the service.
     */
    public static String DAEMON_PATH = "/etc/init.d/";
    public static String MYSQLD1 = "mysql";
    public static String MYSQLD2 = "mysqld";
    
    /**
     * Get MySQL service name.
     * 
     * Checks the known service names in DAEMON_PATH in turn.
     * 
     * @return the name of the first service script found.
     * @throws ServiceNotFoundException when no known service script exists.
     */
    public static String getMySQLDaemonName() throws ServiceNotFoundException {
        // MYSQLD1 is checked first, so if both scripts exist, "mysql" is returned.
        File file = new File(DAEMON_PATH + MYSQLD1);
        if( file.exists() )
            return MYSQLD1;
        
        file = new File(DAEMON_PATH + MYSQLD2);
        if( file.exists() )
            return MYSQLD2;
        
        throw new ServiceNotFoundException( ResourceManager.getString("error.mysqld.not_found"));

    }
    
    /**
     * Class to store DB configurations.
     * 
     */
    static public class DBConfig
    {
        private String port = null;
        private String user = null;
        /**
         * Kept as a char array; the getter returns the stored array itself rather than a copy.
         */
        private char[] password = null;

        /* Get & Set section */
        
        public String getPort() {
            return port;
        }

        public void setPort(String dbPort) {
            port = dbPort;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String dbUser) {
            user = dbUser;
        }

        public char[] getPassword() {
            return password;
        }

        public void setPassword(char[] dbPassword) {
            password = dbPassword;
        }
    }

}

/*
 * Keeps one process-wide set of string key/value pairs backed by a properties file in the app's
 * data folder. getInstance builds the single instance on its first call. The constructor creates
 * the file if it is absent, loads it, and keeps an output stream open for later saves.
 * getProperty, setProperty and clearAll work only on the in-memory Properties, and nothing reaches
 * the file until storeProperty runs.
 */
package com.dorronor.hellocrayon;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

class PropertyUtil {
    
    private final String PROPERTY_FILE = "/data/data/com.dorronor.hellocrayon/item.properties";
    
    private static PropertyUtil m_propertyUtil;
    private static File m_profile                       = null;
    private static Properties m_pros                    = null;
    private static FileInputStream m_fis                = null;
    private static FileOutputStream m_fos               = null;
    
    /**
     * A failure here is only logged, so the instance still exists with whatever was loaded before
     * the error, possibly nothing.
     */
    private PropertyUtil(){ 
        // init
        m_profile = new File(PROPERTY_FILE);
        m_pros = new Properties();
        
        try{
            if(!m_profile.exists())
                m_profile.createNewFile();
                
            m_fis = new FileInputStream(m_profile);
            // Append mode matters because it is opened before load reads the file: without append,
            // FileOutputStream would empty the file first and load would see nothing.
            m_fos = new FileOutputStream(m_profile, true);
            m_pros.load(m_fis);
            m_fis.close();
         }catch(Exception e){
            e.printStackTrace();
            Log.e("PropertyUtil", "Failed to Make Property File : " + e.getMessage());
         }   
    }
    /**
     * Synchronized so that two threads calling this for the first time cannot each build an
     * instance.
     */
    public static synchronized PropertyUtil getInstance() 
    {
        if (null == m_propertyUtil) 
        { 
            m_propertyUtil = new PropertyUtil(); 
        } 
        return m_propertyUtil; 
    }
    /**
     * Returns null when the key is absent, as Properties.getProperty does.
     */
    public String getProperty(String key){
        Log.i("PropertyUtil", "Property Value For Key " + key + " is " + m_pros.getProperty(key));
        return m_pros.getProperty(key);
    }
    
    public void setProperty(String key, String value){
        m_pros.setProperty(key, value);
    }
    
    public void clearAll(){
        m_pros.clear();
    }
    
    /**
     * Writes every in-memory pair after a header line made from comment, through the stream opened
     * in the constructor; errors are logged, not thrown.
     */
    public void storeProperty(String comment){
        try{
            // the file holds the current properties only: write them over what it held
            m_fos.getChannel().truncate(0);
            m_pros.store(m_fos, comment);
        }catch(Exception e){
            e.printStackTrace();
            Log.e("PropertyUtil", "Failed to Store Property File : " + e.getMessage());
        }
    }
}

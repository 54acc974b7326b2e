package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.JobStateEvent;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestEvent;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tools.iagent.event.EventData;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.ext.rpc.RemoteTEEAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public final class RemoteTEEAdminImpl extends AbstractRemoteAdmin implements RemoteTEEAdmin {

  /**
   * General TEE error.
   */
  private static final int ERROR_TEE_GENERAL_ERR = -20001;
  
  /*
   * Identification of the code to be executed when the test execution 
   * has been finished on the server side.
   */
  private final class ExecutionCallback implements TestEventListener {

    /**
     * Projects location.
     */
    private final String projectLocation;
    
    ExecutionCallback(String projectLocation) {
        this.projectLocation = projectLocation;
    }

    // javadoc inherited
    public void handleEvent(TestEvent event) {
      if (event instanceof JobStateEvent) {
        JobStateEvent stateEvent = ((JobStateEvent) event);
        Job job = stateEvent.getJob();
        
        /*
         * If the job is either finished or cancelled, the execution 
         * callback has to be invoked.
         */
        if (job.getState() == Job.FINISHED 
                || job.getState() == Job.CANCELLED) {
          TestProjectItem project = job.getProject();
          if (!this.projectLocation.equals(project.getLocation())) {
            return;
          }

          //remove the listener registered for this project
          agent.removeListener(this);
          
          Dictionary eventsDictionary = new Hashtable(3, 1);
          eventsDictionary.put(EVENT_TYPE_KEY
              , new Integer(EVENT_TYPE_EXECUTION_FINISHED_CALLBACK));
          
          //additional information is going to be included
          TestResult result = job.getResult();
          eventsDictionary.put(TEST_RESULT, getResult(result));
          if (result != null) {
            String resultLocation = result.getLocation();
            if (resultLocation != null) {
              eventsDictionary.put(TEST_URL_PATH
                  , resultLocation);
            }
          }
          sendTeeEvent(eventsDictionary);

          //remove the project and the test cases files
          TestCaseItem[] tcItems = project.getTestCases();
          for (int tci = 0; tci < tcItems.length; tci++) {
            File tcFile = new File(tcItems[tci].getLocation());
            if (tcFile.exists()) {
              tcFile.delete();
            }
            
            String tcConfig = tcItems[tci].getExternalConfig();
            if(tcConfig != null) {
              File configFile = new File(tcConfig);
              if(configFile.exists()) {
                configFile.delete();
              }
            }
          }
          File projectFile = new File(projectLocation);
          if (projectFile.exists()) {
            projectFile.delete();
          }
        }//ifend
      }//ifend
    }
    

    /*
     * Sends a execution finished event with specified details.
     */
    private void sendTeeEvent(Dictionary details) {
      EventSynchronizer eventSynchronizer = Activator.getSynchronizer();
      if (eventSynchronizer != null) {
        eventSynchronizer.enqueue(new EventData(details, REMOTE_TEE_EVENT_TOPIC));
      } else {
        if(DebugUtils.DEBUG_ENABLED) {
          DebugUtils.debug(this, NLSMessages.RemoteTEEAdminImpl_EventSynchronizedDisabled);
        }
      }
    }
    
    /**
     * Convert the test result status to a string representation.
     */
    private String getResult(TestResult result) {
      if (result == null) {
        return "CANCELED";
      }
      
      String resS = null;
      
      switch(result.getStatus()) {
        case TestResult.SKIPPED:
          resS = "SKIPPED";
          break;
            
        case TestResult.PASSED:
          resS = "PASSED";
          break;
                    
        case TestResult.FAILED:
          resS = "FAILED";
          break;

        case TestResult.ERROR:
            resS = "ERROR";
            break;
                    
        case Integer.MAX_VALUE:
        default:
          resS = "UNKNOWN";
      }
      
      return resS;
    }
    
  }

    /**
     * Test results file Url/location path key.
     */
    private static final String TEST_URL_PATH = "test.path";

    /**
     * Remote TEE event topic.
     */
    private static final String REMOTE_TEE_EVENT_TOPIC = "remote_tee_event";

    /**
     * The test job result.
     */
    private static final String TEST_RESULT = "test.result";
    

    /**
     * Key, specifying the type of the remote TEE event in the event 
     * properties dictionary. It is also the key of the event type
     */
    private static final String EVENT_TYPE_KEY = "remote_tee_event_type";

    /**
     * The event type, indicating the test execution on remote server callback.
     */
    private static final int EVENT_TYPE_EXECUTION_FINISHED_CALLBACK = 1000; 

  /**
   * The classes of the service interfaces which the service implements.
   */
  private static final Class[] CLASSES = new Class[] { RemoteTEEAdmin.class };

  /**
   * The service registration.
   */
  private ServiceRegistration registration;

  /**
   * The BundleContext.
   */
  private BundleContext bc;

  /**
   * Test Environment Execution agent.
   */
  private TeeManager agent;

  // javadoc inherited
  public Class[] remoteInterfaces() {
    return CLASSES;
  }

  // javadoc inherited
  public Object execute(String file, Dictionary config) {
      try {
      /* create a listener for the particular project, which sends
       * the results url and the remote TEE event when execution finishes
       */
      TestEventListener listener = new ExecutionCallback(file);
      try {
          TestProjectItem projectItem = agent.createProject(file);
          Map configuration = new HashMap(config.size(), 1);
          Enumeration configEnum = config.keys();
          while (configEnum.hasMoreElements()) {
              Object key = configEnum.nextElement();
              configuration.put(key, config.get(key));
          }
          projectItem.setConfiguration(configuration);
          agent.addListener(listener);
          agent.execute(projectItem);
      } catch (Throwable t) {
          agent.removeListener(listener);
          throw t;
      }

      return null; // no error
    } catch (Throwable t) {
      return new com.zalnoren.tools.iagent.Error(ERROR_TEE_GENERAL_ERR, NLSMessages.RemoteTEEAdminImpl_TEEError + DebugUtils.toString(t)
          , DebugUtils.getStackTrace(t));
    }
  }

  // javadoc inherited
  public Object sendFile(InputStream in, String ext) {
    try {
      File file = Activator.saveFile(in, ext);
      return file.getCanonicalPath();
    } catch (IOException ioe) {
      return new com.zalnoren.tools.iagent.Error(ERROR_TEE_GENERAL_ERR, NLSMessages.RemoteTEEAdminImpl_IOError + DebugUtils.toString(ioe)
          , DebugUtils.getStackTrace(ioe));
      }
  }

  // javadoc inherited
  protected ServiceRegistration getServiceRegistration() {
    return registration;
  }
  
  /**
   * Registers <code>this</code> instance as a service having interface 
   * <code>RemoteTEEAdmin.class.getName()</code>.
   *
   * @param context the <code>BundleContext</code>
   * @param arg the <code>TeeManager</code> used to execute the tests.
   */
  public synchronized void register(BundleContext context, Object arg) {
    this.bc = context;
    this.agent = (TeeManager) arg;
    registration = bc.registerService(RemoteTEEAdmin.class.getName(), this, null);
  }
  
  /**
   * Unregisters <code>this</code> from the service registry.
   */
  public synchronized void unregister() {
    if (registration != null) {
      registration.unregister();
      registration = null;
    }
  }
}

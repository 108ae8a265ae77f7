/**
 * Wraps Object wait and notify in synchronized methods. The timed wait swallows interruption,
 * while the untimed one rethrows it.
 */
public class WaitObject {
public synchronized void sWait() throws InterruptedException {
  try {
     	 wait();
  } catch (InterruptedException ie) {
	 throw ie;
  }catch (Exception e) {
   	 System.out.println (e.toString());
  }
}

public synchronized void sWait(long timeout) throws InterruptedException {
  try {
	wait(timeout);
  } catch (Exception e) {
  	// Ignored, including an interruption.
  }
}
public synchronized void sNotify () {
  try {
	notify();
  } catch (Exception e) {
  	// Ignored.
  }
}
}

import java.net.DatagramPacket;
import java.net.DatagramSocket;

// A thread which blocks on a datagram receive, so that the caller can
// wait for a packet with a timeout.  The two sides signal each other
// through WaitObject instances.


public class SocketThread extends Thread {

  private DatagramSocket theSocket;
  private DatagramPacket thePacket;

  /**
   * Both flags are written and read by different threads with no synchronization.
   */
  private boolean theIsTimeToStopThread = false;
  private boolean theIsPacketOk         = false;
  private WaitObject theWaitObject       = new WaitObject();
  private WaitObject thePacketNotifier   = new WaitObject();


/**
  Construct a socket thread object and start it.

  @param a_socket A reference to the socket to receive on.
*/

  // constructor

  SocketThread (DatagramSocket a_socket) {
		theSocket = a_socket;
		// The thread starts at once and waits on theWaitObject until receivePacket posts a packet.
		this.start();
  }






/**
  This method should be called after the socket to receive from
  has been set.  The argument is the message to receive into.

  @param a_packet A reference to the message to receive into.

  @param a_timeout How long to wait for the packet, in milliseconds.

  @return boolean The success is returned.
*/

  // Receive a packet.

  public boolean receivePacket(DatagramPacket a_packet, long a_timeout) {
		boolean success = true; // By default.
 		// Initialize the start condition.
		theIsPacketOk = false;
// Poise the message reception to read from the socket and notify us.
		thePacket = a_packet;
// Notify the thread that waiting for a signal.
		theWaitObject.sNotify();
		// Wait for the reply and check the condition.
		try {
			Thread.currentThread().yield();
// Wait at most the given timeout for the packet to arrive.
			thePacketNotifier.sWait(a_timeout);
// If the packet wasn't received in time, interrupt the receiving thread
// and report the failure.
			if (theIsPacketOk == false) {
    // On timeout the thread is interrupted. A receive already blocked on the socket is not ended
    // by this; a packet it gets later is handed on to the call waiting then.
    this.interrupt();
    success = false;
			}
	      } catch (InterruptedException ie) {
    			// Interrupted exception: the packet wasn't received.
    			success = false;
	    }
// Return.
		return success;
  }



/**
  This method causes the thread to exit.
*/

  // Exit the thread.

  public void exitNow () {
		// Set the exit flag.
		theIsTimeToStopThread = true;
		// Wakes run if it waits, so it can see the stop flag and leave its loop.
		theWaitObject.sNotify();
// Interrupt the thread in case it is still waiting.
		this.interrupt();
  }



/**
  This method contains the code which monitors the socket.  It waits
  for a receive request, receives into the pending packet and then
  notifies the waiting caller.
*/

  // Asynchronous code.

  public void run () {
		while (theIsTimeToStopThread == false) {
	   	// Wait for a proper notification.
			boolean isWaitFinished = false;
			while (theIsTimeToStopThread == false && isWaitFinished == false) {
				try {
					theWaitObject.sWait();
					isWaitFinished = true;
			  } catch (Exception e) {
						// Try again...
		    }
			}
			if (theIsTimeToStopThread == false) {
	    	try {
					DatagramPacket packet = thePacket;
					theSocket.receive (packet);
					// A receive that outlasted its call fills that call's packet; the call now
					// waiting, if another, gets what was received.
					if (packet != thePacket) {
						thePacket.setData(packet.getData(), packet.getOffset(), packet.getLength());
						thePacket.setAddress(packet.getAddress());
						thePacket.setPort(packet.getPort());
					}
					theIsPacketOk = true;
					thePacketNotifier.sNotify();
	      } catch (Exception e) {
// A failed receive is ignored; the caller times out.
	      }
    	}
  	}
  }
}

/*
 * Simulates a unit without hardware. open() starts a thread running run(), which shows a
 * DemoControlForm and, about once a second, moves a simulated speed toward the slider value, adds
 * up wheel turns and ticks, and passes a generated status line to the owning SDMU. Selecting the
 * form's toggle button, also done by loseConnection(), makes the thread report a lost connection
 * and end. close() raises stop, interrupts the thread and waits until poolingThread is null.
 */
package com.d2002.sdmu.connector;

import com.d2002.sdmu.SDMU;
import com.d2002.sdmu.resources.Messages;
import com.d2002.misc.Misc;

import java.io.IOException;

public class DemoConnector extends AbstractSDMUConnector implements Runnable {
	public DemoConnector (SDMU sdmu,  String url) {
		super(sdmu);
		if ( !url.startsWith("demo://") ) throw new RuntimeException("DemoConnector does not support following URL scheme: " + url); 
	}
	
	@Override
	public void open () throws Exception 
	{
		stop = false;
		Misc.waitTimeout(1000);
		poolingThread = new Thread(this);
		poolingThread.start();
	}

	@Override
	public void close() {
		stop = true;
		if ( poolingThread != null ) {
			poolingThread.interrupt();
			while ( poolingThread!= null ) {
				Misc.waitTimeout(50);
			}
		}
	}

	@Override
	public boolean isOpen() {
		if ( poolingThread != null ) return true;
		else return false;
	}

	@Override
	public void resetDistance() {
		// Resets only the wheel-turn counter; ticks2 and sequenceID keep counting.
		wheelTurns=0;
	}

	@Override
	public void resetError () {
	}

	private volatile Thread poolingThread = null;
	private DemoControlForm frm = null;

	public void run () {
		// The form is created on the pooling thread, so setSpeed, setAcceleration and
		// loseConnection need run() to have reached this point.
		frm = new DemoControlForm();
		frm.setVisible(true);
		try {
			while ( stop == false ) {
				try { 
					synchronized (this) {
						// An interrupt from close() during this wait lands in the
						// InterruptedException catch, and the loop then rechecks stop.
						wait(998);
					}
					if ( frm.getJToggleButton().isSelected() ) {
						frm.setVisible(false); 
						frm.dispose();
						
						getSDMU().notifyException(new IOException(Messages.getString("BTConnector.ConnectionLost")), true);					//$NON-NLS-1$
						poolingThread = null;
						return;
					}
					if ( stop == false ) {
						sequenceID++;
						
						// A gamma that does not parse throws NumberFormatException, which the
						// catch below turns into a lost connection.
						double gamma = Double.valueOf(frm.getJTextFieldGamma().getText());
						// The slider value is divided by 3.6; for example, 36 gives a target of 10
						// m/s.
						double targetSpeed = frm.getJSliderSpeed().getValue()/3.6;
						// Speed steps toward the target by gamma plus noise in [-0.25, 0.25);
						// within gamma of the target it jumps to the target plus noise. Example:
						// speed 0, target 10 and gamma 2 give about 2, then about 4.
						if ( speed - gamma > targetSpeed) 
							 speed -= gamma+(Math.random()-0.5)/2; 
						else if ( speed + gamma < targetSpeed) 
							speed += gamma+(Math.random()-0.5)/2;
						else speed = targetSpeed + (Math.random()-0.5)/2;
						
						// Noise or a downward step can push speed below zero, so it is clamped.
						if ( speed < 0 ) speed = 0;
						
						
						double oldwt = wheelTurns;
						// Each step adds speed divided by the distance per turn; the fraction
						// carries over to later steps.
						wheelTurns += speed/getSDMU().getDistancePerWheelTurnMeter();
						
						// Time for one turn at the current speed in microseconds (distance / speed
						// × 10^6), expressed in units of SDMU.USECPERTICK.
						double ticks_t = (((getSDMU().getDistancePerWheelTurnMeter()/speed)*1000*1000))/SDMU.USECPERTICK;
						int turns = (int) wheelTurns - (int) oldwt;
						// Only whole turns crossed in this step add ticks, and the compound
						// assignment truncates the sum back to int.
						if ( turns > 0 ) ticks2+= turns*ticks_t;
						
						// Fields are hex and masked: S keeps 8 bits of sequenceID (300 gives
						// "2c"), D and T keep 16 bits, and E shows errorCode, which this class
						// never changes from 0x81.
						String lineRead = "S="+Integer.toHexString(sequenceID&0xff)+";D="+Integer.toHexString(((int)(wheelTurns)&0xffff))+";T="+Integer.toHexString(((int)ticks2&0xffff))+";E="+Integer.toHexString((errorCode&0xff))+";V=demo";
						
						getSDMU().processAndNotify(lineRead);
					}
					
				} catch (InterruptedException e) {
					// fermeture du thread demandée
				} catch (Exception ex) {
					ex.printStackTrace();
					frm.setVisible(false); 
					frm.dispose();
					getSDMU().notifyException(new IOException("Connection lost", ex), true);
					poolingThread = null;
					return;
				} 
			}

			// Normal end after stop: the form is removed and poolingThread is cleared so close()
			// can return.
			frm.setVisible(false); 
			frm.dispose(); 
			poolingThread = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
	private int sequenceID = 0;
	private int errorCode = 0x81;
	private double speed = 0;	// m/s
	private int ticks2 = 0;

	double wheelTurns = 0;
	/**
	 * The value is in slider units, 0 to 300, which run() divides by 3.6.
	 */
	public void setSpeed (int i) {
		frm.getJSliderSpeed().setValue(i);
	}
	
	public void setAcceleration (double d) {
		frm.getJTextFieldGamma().setText(Double.toString(d));
	}
	
	public void loseConnection() {
		frm.getJToggleButton().setSelected(true);
	}
	
	private volatile boolean stop = false;
}

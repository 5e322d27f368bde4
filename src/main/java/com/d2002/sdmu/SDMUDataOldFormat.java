/*
 * Reads target settings kept in the older format: a Base64 string under the property SDMUData. It
 * decodes to a binary stream holding a count, then each target's name, URL and wheel diameter,
 * then the selected index. The constructor loads at once, so afterwards the list holds either the
 * decoded targets or a single demo target when the property is missing, empty or unreadable. The
 * selection index is clamped into the list bounds whenever it is set or read. The inner target
 * class carries only the three stored fields plus a serial number taken from the URL.
 */
package com.d2002.sdmu;

import com.d2002.misc.VectorList;
import com.d2002.sdmu.resources.Library;
import com.d2002.sdmu.resources.Messages;
import com.other.Base64Coder;
import com.d2002.misc.Properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/*
 * USED only for migration to XStream format
 */
@Deprecated
class SDMUDataOldFormat
{

	// ////////////////////////////////////
	// private var
	// ////////////////////////////////////
	private transient Properties properties = null;

	/**
	 * Raw list holding inner SDMUTarget instances, cast back on each read.
	 */
	private VectorList targets = new VectorList();
	private int selectedTarget = 0;

	// ////////////////////////////////////
	// Constructor
	// ////////////////////////////////////

	public SDMUDataOldFormat(Properties p)
	{
		properties = p;
		load();
	}

	// ////////////////////////////////////
	// SERIALIZATION
	// ////////////////////////////////////

	private boolean load()
	{
		try
		{
			System.out.println("Load application data using Base64 format");
			String data = properties.getProperty("SDMUData");
			if (data != null)
			{
				System.out.println("Decode application data");
				try
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(Base64Coder.decode(data));
					DataInputStream dis = new DataInputStream(bais);
					readObject(dis);
				}
				catch (Exception e)
				{
					System.err.println("Application data are corrupted");
					// Clearing data sends a corrupted store into the demo branch below, which also
					// replaces any targets read before the failure.
					data = null;
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, "Application data are corrupted", String.format(Messages.getString("JSDMUFrame.Title"), Library
							.getVersionS().getVersion()), JOptionPane.ERROR_MESSAGE);
				}
			}
			if (data == null || data.length() == 0)
			{
				System.out.println("No data, create demo target.");
				targets = new VectorList();
				selectedTarget = 0;
				// The demo entry has an empty URL, so its serial number reads as <demo>.
				SDMUTarget demo = new SDMUTarget();
				demo.uRL = "";
				demo.name = "Demo";
				demo.wheelDiameter = 914;
				targets.addElement(demo);
			}
			System.out.println(targets.size() + " targets loaded.");
		}
		catch (Exception rse)
		{
			System.err.println("General exception during loading of application data");
			rse.printStackTrace();
			JOptionPane.showMessageDialog(null, "General exception during loading of application data", String.format(Messages.getString("JSDMUFrame.Title"), Library
					.getVersionS().getVersion()), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private boolean save()
	{
		System.out.println("Save application data using Base64 format.");
		try
		{
			System.out.println("Encode data.");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			writeObject(dos);

			System.out.println("Save data.");
			// Mirrors what load reads: the writeObject bytes, Base64 encoded, under the same
			// property key.
			properties.setProperty("SDMUData", String.valueOf(Base64Coder.encode(baos.toByteArray())));
		}
		catch (Exception rse)
		{
			System.err.println("General exception during saving of application data");
			rse.printStackTrace();
			JOptionPane.showMessageDialog(null, "General exception during saving of application data", String.format(Messages.getString("JSDMUFrame.Title"), Library
					.getVersionS().getVersion()), JOptionPane.ERROR_MESSAGE);
			return false;

		}
		return true;
	}

	// ////////////////////////////////////
	// MODEL
	// ////////////////////////////////////

	public VectorList getSDMUTargets()
	{
		return targets;
	}

	public SDMUTarget createNewSDMUTarget(boolean addInList)
	{
		SDMUTarget target = new SDMUTarget();
		if (addInList)
		{
			addSDMUTarget(target);
		}
		return target;
	}

	/**
	 * Entries count as equal when their serial numbers match, and every URL shorter than 14
	 * characters yields <demo>. A match is overwritten and selected; otherwise the new target is
	 * appended and selected.
	 */
	public void addSDMUTarget(SDMUTarget addedTarget)
	{
		for (int i = 0; i < targets.size(); i++)
		{
			SDMUTarget target = (SDMUTarget) targets.get(i);
			if (target.getSerialNumber().equals(addedTarget.getSerialNumber()))
			{
				target.uRL = addedTarget.uRL;
				target.name = addedTarget.name;
				target.wheelDiameter = addedTarget.wheelDiameter;
				setSelectedSDMUTargetIndex(i);
				return;
			}
		}
		targets.addElement(addedTarget);
		setSelectedSDMUTargetIndex(targets.size() - 1);
	}

	public void deleteSDMUTarget(int index)
	{
		// Deleting the selected entry or one before it moves the selection back one; the clamp
		// keeps it at 0 or above.
		if (index <= selectedTarget)
		{
			setSelectedSDMUTargetIndex(selectedTarget - 1);
		}
		// The selection moves before the removal, so the clamp still sees the old size. With three
		// targets and selection 2, deleting index 2 sets the selection to 1, then the list shrinks
		// to two. Deleting index 0 with selection 0 asks for -1, which clamps to 0.
		targets.removeElementAt(index);
	}

	/**
	 * Clamps into 0..size-1, so index 5 with three targets becomes 2; on an empty list both checks
	 * apply and the result is -1.
	 */
	public void setSelectedSDMUTargetIndex(int index)
	{
		if (index < 0)
		{
			index = 0;
		}
		if (index >= targets.size())
		{
			index = targets.size() - 1;
		}
		selectedTarget = index;
	}

	/**
	 * Applies the same clamp as the setter and stores it back, so later reads agree with the
	 * current list size.
	 */
	public int getSelectedSDMUTargetIndex()
	{
		if (selectedTarget < 0)
		{
			selectedTarget = 0;
		}
		if (selectedTarget >= targets.size())
		{
			selectedTarget = targets.size() - 1;
		}
		return selectedTarget;
	}

	public SDMUTarget getSelectedSDMUTarget()
	{
		return (SDMUTarget) targets.elementAt(getSelectedSDMUTargetIndex());
	}

	// ////////////////////////////////////
	// Serialization
	// ////////////////////////////////////

	void readObject(DataInputStream dis) throws IOException
	{
		// The read order must match writeObject: a count, that many targets, then the selected
		// index.
		int count = dis.readInt();
		for (int i = 0; i < count; i++)
		{
			SDMUTarget target = new SDMUTarget();
			target.readObject(dis);
			targets.addElement(target);
		}
		selectedTarget = dis.readInt();
	}

	void writeObject(DataOutputStream dos) throws IOException
	{
		dos.writeInt(targets.size());
		for (int i = 0; i < targets.size(); i++)
		{
			((SDMUTarget) targets.elementAt(i)).writeObject(dos);
		}
		dos.writeInt(selectedTarget);
	}

	// ////////////////////////////////////
	// INNER CLASS FOR SERIALIZATION
	// ////////////////////////////////////

	public class SDMUTarget
	{
		public String uRL = "";
		public String name = "No Name";
		public int wheelDiameter = 914;

		/**
		 * The field order name, URL, wheel diameter matches writeObject below; changing either
		 * side alone breaks reading stored data.
		 */
		void readObject(DataInputStream dis) throws IOException
		{
			name = dis.readUTF();
			uRL = dis.readUTF();
			wheelDiameter = dis.readInt();
		}

		void writeObject(DataOutputStream dos) throws IOException
		{
			dos.writeUTF(name);
			dos.writeUTF(uRL);
			dos.writeInt(wheelDiameter);
		}

		public String toString()
		{
			return name + " (" + getSerialNumber() + ")";
		}

		public String getSerialNumber()
		{
			if (uRL.length() < 14)
			{
				return "<demo>";
			}
			String bluetooth = uRL.substring(14, 20);
			return bluetooth;
		}
	}
}

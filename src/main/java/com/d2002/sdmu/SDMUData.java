/*
 * Keeps the list of targets and which one is selected, and stores them as XML through one shared
 * XStream instance. load reads the XML file when it exists; otherwise it builds the list from the
 * older property-based data and writes a first XML file. After a read, finalizeLoad moves the
 * targets into the live VectorList. From then on the VectorList is the working model: the
 * serialized fields targets2 and selectedTarget are filled from it just before writing and cleared
 * again afterwards.
 */
package com.d2002.sdmu;

import com.d2002.misc.ErrorBox;
import com.d2002.misc.MetaDataProvider;
import com.d2002.misc.VectorList;
import com.d2002.sdmu.resources.Library;
import com.d2002.sdmu.resources.Messages;
import com.d2002.misc.Properties;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class SDMUData
	extends
		MetaDataProvider
{

	// ////////////////////////////////////
	// XML SERIALIZATION Stream configuration
	// ////////////////////////////////////

	private transient URL dataFileURL = null;

	/**
	 * Serialized copy of the targets, written inline as repeated target elements; it holds data
	 * only during load and save and is null otherwise.
	 */
	@XStreamImplicit
	private ArrayList<SDMUTarget> targets2 = new ArrayList();

	@XStreamAsAttribute
	private int selectedTarget = 0;

	/**
	 * Shared by every instance and configured once in the static block below, before any read or
	 * write.
	 */
	private static final XStream xstream = new XStream(new DomDriver("iso-8859-1"));

	// ////////////////////////////////////
	// Object data
	// ////////////////////////////////////
	private transient Exception stack;
	/**
	 * Live model used by all the accessors; being transient it is neither written to nor read from
	 * the XML, so finalizeLoad rebuilds it after a read.
	 */
	private transient VectorList<SDMUTarget> vector = new VectorList<SDMUTarget>();

	// ////////////////////////////////////
	// XML SERIALIZATION application data configuration
	// ////////////////////////////////////

	static
	{
		xstream.autodetectAnnotations(true);
		// XStream refuses unknown types on read: the stored classes are allowed here.
		xstream.allowTypesByWildcard(new String[] { "com.d2002.**" });
		// The root element of the file is named targets and each entry is named target.
		xstream.alias("targets", SDMUData.class);
		xstream.alias("target", SDMUTarget.class);
	}

	// ////////////////////////////////////
	// XML SERIALIZATION
	// ////////////////////////////////////

	public static SDMUData load(Properties preferenceFile, URL url)
	{
		// Any failure while reading, such as a malformed file, shows an error and ends the
		// process, so the migration below runs only when the file is absent.
		try
		{
			final File in = new File(url.toURI());
			if (in.exists())
			{
				System.out.println("Loading data using XML format: " + in.getCanonicalPath());
				final FileInputStream fin = new FileInputStream(in);
				final SDMUData sdmuData = (SDMUData) xstream.fromXML(fin);
				fin.close();
				sdmuData.dataFileURL = url;
				sdmuData.finalizeLoad();
				return sdmuData;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			ErrorBox.display(e);
			System.exit(0);
		}

		// no XML file yet: migrate the data stored in the old format
		final SDMUDataOldFormat oldData = new SDMUDataOldFormat(preferenceFile);
		final SDMUData newData = new SDMUData();

		final Object[] oldTargets = oldData.getSDMUTargets().toArray();
		for (int i = 0; i < oldTargets.length; i++)
		{
			final SDMUDataOldFormat.SDMUTarget oldTarget = (SDMUDataOldFormat.SDMUTarget) oldTargets[i];
			final SDMUTarget newTarget = new SDMUTarget(oldTarget.uRL);
			newTarget.setName(oldTarget.name);
			newTarget.setWheelDiameter(oldTarget.wheelDiameter);
			newData.addSDMUTarget(newTarget);
		}
		// The old index comes back already clamped to the old list bounds by
		// getSelectedSDMUTargetIndex.
		newData.setSelectedSDMUTargetIndex(oldData.getSelectedSDMUTargetIndex());

		newData.dataFileURL = url;
		// Writing at once means the next start finds the XML file and skips the migration.
		newData.save();
		return newData;
	}

	private void finalizeLoad()
	{
		// XStream does not run field initializers, so transient fields like vector can be null
		// here.
		if (vector == null)
		{
			vector = new VectorList<SDMUTarget>();
		}
		vector.removeAllElements();
		if (targets2 != null)
		{
			vector.addAll(targets2);
		}
		// Restores the selection that save recorded from the vector.
		vector.setSelectedIndex(selectedTarget);
		// no more needed
		targets2 = null;
	}

	private SDMUData()
	{
	}

	public boolean save()
	{
		System.out.println("Save application data using XML format.");
		try
		{
			// Rejects a save while stack still marks one in progress; stack is reset on both the
			// success path and the error path.
			if (stack != null)
			{
				throw new Exception("Concurrent save operation");
			}

			synchronized (this)
			{
				stack = new Exception("Current invocation");
			}

			// Snapshot of the live list so XStream writes the current contents; it is set back to
			// null after writing so only vector holds the data.
			targets2 = new ArrayList(vector);
			selectedTarget = vector.getSelectedIndex();

			final File out = new File(dataFileURL.toURI());
			// Creates missing parent folders so the first save into a new location can open the
			// file.
			out.getParentFile().mkdirs();
			final FileOutputStream fout = new FileOutputStream(out);
			try
			{
				xstream.toXML(this, fout);
			}
			finally
			{
				fout.close();
			}
		}
		catch (final Exception rse)
		{
			System.err.println("General exception during saving of application data");
			rse.printStackTrace();
			stack.printStackTrace();
			JOptionPane.showMessageDialog(null, "General exception during saving of application data: " + rse.toString(), String.format(Messages.getString("JSDMUFrame.Title"), Library.getVersionS().getVersion()), JOptionPane.ERROR_MESSAGE);
			stack = null;
			return false;
		}
		targets2 = null;
		stack = null;
		return true;
	}

	// ////////////////////////////////////
	// MODEL
	// ////////////////////////////////////

	public VectorList<SDMUTarget> getSDMUTargets()
	{
		return vector;
	}

	/**
	 * Targets are matched by URL. A match gets its name and wheel diameter overwritten and becomes
	 * selected, while its scale and reconnect flag stay unchanged. A new URL is appended and
	 * selected.
	 */
	public void addSDMUTarget(SDMUTarget addedTarget)
	{
		for (int i = 0; i < vector.size(); i++)
		{
			final SDMUTarget target = vector.get(i);
			if (target.getURL().equals(addedTarget.getURL()))
			{
				target.setName(addedTarget.getName());
				target.setWheelDiameter(addedTarget.getWheelDiameter());
				setSelectedSDMUTargetIndex(i);
				return;
			}
		}
		vector.add(addedTarget);
		vector.setSelectedItem(addedTarget);
	}

	public void deleteSDMUTarget(int index)
	{
		final SDMUTarget target = vector.get(index);
		if (target != null)
		{
			vector.remove(index);
		}
	}

	public void setSelectedSDMUTargetIndex(int index)
	{
		vector.setSelectedIndex(index);
	}

	public void setSelectedSDMUTarget(SDMUTarget selectedTarget)
	{
		vector.setSelectedItem(selectedTarget);
	}

	public int getSelectedSDMUTargetIndex()
	{
		return vector.getSelectedIndex();
	}

	public SDMUTarget getSelectedSDMUTarget()
	{
		return vector.getSelectedItem();
	}

	/**
	 * Returns the first target with an equal URL. With create set, an unknown URL is appended as a
	 * new target without changing the selection; otherwise null is returned.
	 */
	public SDMUTarget getSDMUTargetByURL(String bluetoothURL, final boolean create)
	{
		for (int i = 0; i < vector.size(); i++)
		{
			final SDMUTarget target = vector.get(i);
			if (target.getURL().equals(bluetoothURL))
			{
				return target;
			}
		}
		if (create)
		{
			final SDMUTarget target = new SDMUTarget(bluetoothURL);
			vector.add(target);
			return target;
		}
		return null;
	}

}

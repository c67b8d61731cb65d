/*
 * Walks each thread's interaction trees, printing every frame with its count, total and net time
 * and share of the interaction, and folds each frame into a per-method Holder as it goes. The
 * holders and Profile's allocations are then sorted and printed. The file is closed in the finally
 * block even when writing fails.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.runtime.ClassAllocation;
import com.brivelin.tools.profile.runtime.EntityDicHelper;
import com.brivelin.tools.profile.runtime.Frame;
import com.brivelin.tools.profile.runtime.Profile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes profile.txt: the call tree of each interaction, then the methods by net time, then the
 * allocations by count.
 */
public class ProfileTextDump implements IFProfileDump {
	/**
	 * Method key to summed net time and count; filled only by writeFrame, so the method table can
	 * be printed only after every tree has been walked.
	 */
	private Map<String, Holder> methods = new HashMap<>();

	@Override
	public void dump() throws IOException {
		PrintWriter out = new PrintWriter(new File("profile.txt"));
		try {
			for (Long threadId : Profile.threads()) {
				out.println("Thread: " + threadId);
				// Interactions are numbered from 1 again for each thread.
				int interactionId = 0;
				for (Frame f : Profile.interactions(threadId)) {
					out.println();
					out.println("Interaction: " + (++interactionId));
					out.println("     Count     Time (ms)      Net (ms)   % Total  Name");
					// The root's total time is the denominator of every percentage in its tree.
					writeFrame(out, f, f._metrics.getTotalTime(), 0);
				}
				out.println();
			}

			List<Holder> holders = new ArrayList<>(methods.values());
			Collections.sort(holders, new HolderComparator());
			out.println("Methods by net time:");
			out.println("     Count      Net (ms)  Name");
			for (Holder h : holders) {
				out.printf("%10d %13.3f  %s%n", h._count, Math.nanoToMilli(h._time), h._name);
			}
			out.println();

			List<ClassAllocation> allocations = new ArrayList<>(Profile.allocations());
			Collections.sort(allocations, new ClassAllocComparator());
			out.println("Allocations:");
			out.println("     Count  Class");
			for (ClassAllocation allocation : allocations) {
				out.printf("%10d  %s%n", allocation.getAllocCount(), allocation.getClassName());
			}
		} finally {
			out.close();
		}
	}

	private void writeFrame(PrintWriter out, Frame frame, long interactionTime, int level) {
		long count = frame._metrics.getCount();
		long time = frame._metrics.getTotalTime();
		long net = frame.netTime();
		StringBuilder indent = new StringBuilder();
		for (int i = 0; i < level; i++) {
			// Each level adds "| ", so a frame at level 2 prints as "| | +--" before its name.
			indent.append("| ");
		}
		String name = EntityDicHelper.getMethodKey(frame.getClassName(), frame.getMethodName());
		out.printf("%10d %13.3f %13.3f %9.1f  %s+--%s%n", count, Math.nanoToMilli(time),
				Math.nanoToMilli(net), Math.toPercent(time, interactionTime), indent, name);

		// The same method reached by different paths shares one Holder, so its net times and
		// counts add up.
		Holder holder = methods.get(name);
		if (holder == null) {
			holder = new Holder(name);
			methods.put(name, holder);
		}
		holder._time += net;
		holder._count += count;

		// Children are copied into a list so they can be sorted without touching the frame's map.
		List<Frame> children = new ArrayList<>();
		for (Frame child : frame.childIterator()) {
			children.add(child);
		}
		Collections.sort(children, new FrameComparator());
		for (Frame child : children) {
			writeFrame(out, child, interactionTime, level + 1);
		}
	}
}

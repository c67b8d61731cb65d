/*
 * Builds a bundle-level execution graph from the profiled call frames of every thread and writes
 * it as Graphviz dot nodes and edges. The constructor runs the analysis: each interaction frame
 * becomes a child of the shared start node, and populateTree hangs a tree of bundle changes under
 * it with summed data and call totals. populateLayers walks the same calls again, storing them per
 * depth in execLayers with average data. Node ids join bundle, thread and interaction id, so one
 * bundle reached twice in the same interaction becomes one dot node. writeNodes and writeEdges
 * walk the tree from the start node, while the layer writers read execLayers and the edge key set.
 */
package com.brivelin.tools.profile.output;

import com.brivelin.tools.profile.Controller;
import com.brivelin.tools.profile.output.graph.NodeObj;
import com.brivelin.tools.profile.runtime.EntityDicHelper;
import com.brivelin.tools.profile.runtime.EntityDictionary;
import com.brivelin.tools.profile.runtime.Frame;
import com.brivelin.tools.profile.runtime.Method;
import com.brivelin.tools.profile.runtime.Profile;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProfileExecGraphDotDump extends ProfileDotDump
{
	/**
	 * Root of the tree built by analyzeExecGraph; only its descendants are written as nodes, while
	 * edges refer to it by the id start_0_0.
	 */
	NodeObj  _start = new NodeObj("start",0l,0l);
	/**
	 * Sink for leaf edges; only its bundle name is used, so every leaf points to the plain id end.
	 */
	NodeObj  _end = new NodeObj("end",0l,0l);
	/**
	 * Nodes per call depth, counted in bundle changes: key 0 is set to the start node's children
	 * after analysis, and deeper keys are filled by populateLayers.
	 */
	Map<Integer,ArrayList<NodeObj>> execLayers = new HashMap<Integer,ArrayList<NodeObj>>();
	/**
	 * Text keys of layer edges already written, so recursiveWriteLayerEdge emits each distinct key
	 * once for the life of this object.
	 */
	private Set<String> edgeRepresentations = new HashSet<String>();
	
	public ProfileExecGraphDotDump() {
		// The analysis reads Profile here, so the profile must already be collected when this
		// dumper is created; the write methods only read what was built.
		analyzeExecGraph();
	}
	
	void writeEdges(PrintWriter fileWriter, Map<String,Method> methodDic) {
		// Output is post-order: the edges of a child's subtree come before the edge into that
		// child.
		recursiveWriteTreeEdge(fileWriter,_start);
	}
	
	void writeNodes(PrintWriter fileWriter, Map<String,Method> methodDic) {
		// Written before the node lines so that dot applies these attributes as defaults to every
		// node after it.
		fileWriter.write("\t\tnode [weight=1, height=1, color=lightblue2, style=filled];\n");
		recursiveWriteTreeNode(fileWriter,_start);
	}
	
	// Writes one dot node per child, walking the tree depth first
	private void recursiveWriteTreeNode(PrintWriter fileWriter, NodeObj node) {
		
		Set<NodeObj> childSet = node._childNodeSet;
		
		if (childSet ==  null || childSet.size() == 0) {
			return;
		}
		
		for (NodeObj childNode : childSet) {
			
			// Id is bundle_thread_interaction and label is bundle__vertexWeight_vertexCount; for
			// example, bundle B in thread 3, interaction 2 gets id B_3_2.
			writeDotNode(fileWriter,childNode._bundleName+"_"+childNode._threadId+"_"+childNode._interactionId,
					childNode._bundleName+"__"+childNode._vertexWeight+"_"+childNode._vertexCount);
			
			recursiveWriteTreeNode(fileWriter,childNode);
			
		}
	}
	
	// Writes the parent-to-child edges; leaves are linked to the end node
	private void recursiveWriteTreeEdge(PrintWriter fileWriter, NodeObj node) {
			
		Set<NodeObj> childSet = node._childNodeSet;
		
		if (childSet  ==  null || childSet.size() == 0) {
			// A node with an empty child set ends its branch with a zero-weight edge to end; the
			// start node gets this too when no interaction was added.
			writeDotEdge(fileWriter,node._bundleName+"_"+node._threadId+"_"+node._interactionId, this._end._bundleName,0l,0l);
		}
		
		for (NodeObj childNode : childSet) {
			
			recursiveWriteTreeEdge(fileWriter,childNode);
			
			// Weight and count are the values the child stored under its parent's bundle name
			// during populateTree, and the weight is passed as a long via longValue.
			writeDotEdge(fileWriter,node._bundleName+"_"+node._threadId+"_"+node._interactionId, 
					childNode._bundleName+"_"+childNode._threadId+"_"+childNode._interactionId, 
					childNode.getEdgeWeight(node._bundleName).longValue(),childNode.getEdgeCount(node._bundleName));
		}
	}
	
	
	/*********************************************************************************/
	
	protected void writeLayerNodes(PrintWriter fileWriter) {
		// Layer key i is written with the id suffix i+1, so bundle A stored under key 1 gets id
		// A_2, and a bundle can appear once per layer.
		for (Integer i : execLayers.keySet()) {
			for (NodeObj node : execLayers.get(i)) {
				writeDotNode(fileWriter,node._bundleName+"_"+(i+1),node._bundleName+"__"+node._vertexWeight+"_"+node._vertexCount);
			}
		}
		return;
	}
	
	/**
	 * Writes edges from node at level to its children at level+1, recursing into each child before
	 * writing its edge, and skips any edge whose text key was seen before.
	 */
	protected void recursiveWriteLayerEdge(PrintWriter fileWriter, NodeObj node, int level) {
		
		Set<NodeObj> childSet = node._childNodeSet;
		
		if (childSet  ==  null || childSet.size() == 0) {
			// The key applies normalizeName to both ends, uses the same level on both sides and
			// has the label weight_count; a leaf's key has the label null_null, and its edge to
			// end carries no weight or count.
			String edgeRepresentation = normalizeName(node._bundleName)+"_"+(level)+" "+"-> "+ normalizeName(this._end._bundleName)+"_"+(level)+" "+
					"[ label = \""+null+"_"+null+"\" ];";
			if (edgeRepresentations.contains(edgeRepresentation) == false) {
				edgeRepresentations.add(edgeRepresentation);
				writeDotEdge(fileWriter,node._bundleName+"_"+level,this._end._bundleName,null,null);
			}
		}
		
		for (NodeObj childNode : childSet) {
			// The child's stored instance is found by equality in the list for level, and its own
			// children drive the next recursion.
			NodeObj n = execLayers.get(level).get(execLayers.get(level).indexOf(childNode));
			recursiveWriteLayerEdge(fileWriter,n, level+1 );
			// Because the key includes weight and count, the same pair of bundles with a different
			// weight or count is written again.
			String edgeRepresentation = normalizeName(node._bundleName)+"_"+(level)+" "+"-> "+ normalizeName(childNode._bundleName)+"_"+(level)+" "+
					"[ label = \""+childNode.getEdgeWeight(node._bundleName)+"_"+childNode.getEdgeCount(node._bundleName)+"\" ];";
			if (edgeRepresentations.contains(edgeRepresentation) == false) {
				edgeRepresentations.add(edgeRepresentation);
				writeDotEdge(fileWriter,node._bundleName+"_"+level, childNode._bundleName+"_"+(level+1), 
						childNode.getEdgeWeight(node._bundleName).longValue(),childNode.getEdgeCount(node._bundleName));
			}
		}
	}

	
	/*********************************************************************************/
	
	String getDumpFile() { return  "graph_execbundle"; }
	
	
	private void analyzeExecGraph() {

		// A fresh buffer is made for each interaction and another one for the debug print.
		StringBuffer b;
		
		for (Long threadId : Profile.threads()) {
			
			Long interactionId = 0l;
			
			for (Frame f : Profile.interactions(threadId)) {
				
				try {
					
					// Incremented before the work, so ids count from 1 within each thread and an
					// interaction that fails still uses up its id.
					++interactionId;
					b = new StringBuffer(f.getBundleName()+"\n");					
					NodeObj node = new NodeObj(f.getBundleName(),threadId,interactionId);
					
					// If start already holds an equal node, that instance is used instead, so
					// populateTree adds into the existing subtree.
					if (_start._childNodeSet.contains(node) == false) 
						_start._childNodeSet.add(node);
					else
						node = _start.getChild(node);

					// This code builds the recursive execution call graph
					populateTree(f,node,threadId,interactionId,0,b);
					// Both passes walk the same frames. The first pass adds totals per call to node;
					// the second adds averages and fills execLayers, starting from a copy of node so
					// that a call within node's bundle is not added to node twice.
					populateLayers(f,new NodeObj(node._bundleName,threadId,interactionId),threadId,interactionId,0,b);

				}
				catch (Exception e) {		
					// A failing interaction prints only its message and the loop goes on; whatever
					// it added to the tree or the layers before the failure stays.
					System.out.println(e.getMessage());
				}
			}
		}
		
		// Layer 0 is filled last, from getChildList; the cast throws ClassCastException if that
		// list is not an ArrayList.
		execLayers.put(0, (ArrayList<NodeObj>)_start.getChildList());
		b = new StringBuffer();
		if (Controller._debug) System.out.println(printTree(_start,0,b));
	}
	
	/**
	 * A child node not equal to rootNode counts as a bundle change: it creates or updates a child
	 * node and raises newLevel. A child equal to rootNode adds its time and count to rootNode, and
	 * its subtree keeps the same parent.
	 */
	private String populateTree(Frame f, NodeObj rootNode, Long threadId, Long interactionId, int level,StringBuffer b) {

		Iterator<Frame> itr = f.childIterator().iterator();

		while (itr.hasNext() == true) {

			NodeObj nextNode = rootNode;
			int newLevel = level;

			Frame childFrame = itr.next();

			NodeObj childNode = new NodeObj(childFrame.getBundleName(),threadId,interactionId);

			if (childNode.equals(rootNode) == false) {

				Method rootMethod = EntityDictionary.getMethodDic().get(EntityDicHelper.getMethodKey(f.getClassName(), f.getMethodName()));
				Method childMethod = EntityDictionary.getMethodDic().get(EntityDicHelper.getMethodKey(childFrame.getClassName(), childFrame.getMethodName()));

				newLevel = newLevel + 1;
				double weight = 0;
				long count = 0;
				nextNode = childNode;

				try {
					// A NullPointerException here, as when rootMethod is null, leaves both weight
					// and count at zero, and the in data below is still tried.
					weight += rootMethod.getTotalOutDataForMethod(EntityDicHelper.getMethodKey(childFrame.getClassName(), childFrame.getMethodName()));
					// Only count for the local method to method relationship
					count += rootMethod.getOutCountForMethod(EntityDicHelper.getMethodKey(childFrame.getClassName(), childFrame.getMethodName()));
				}

				catch (NullPointerException npe) {
					if (Controller._debug) System.err.println("Out method data exchange not found for: "+rootMethod+" => "+childMethod);
				}

				try {
					// Weight sums the out and in data toward the child method, for example out 40
					// plus in 10 gives 50; the count comes from the out side only.
					weight += rootMethod.getTotalInDataForMethod(EntityDicHelper.getMethodKey(childFrame.getClassName(), childFrame.getMethodName()));
				}

				catch (NullPointerException npe) {
					if (Controller._debug) System.err.println("In method data exchange not found for: "+rootMethod+" <= "+childMethod);
				}

				// Check if rootNode contains childNode
				if (rootNode._childNodeSet.contains(childNode) == true) {
					NodeObj nd = rootNode.getChild(childNode);
					// An existing child takes this call's weight and count through the set
					// methods, and adds the frame's total time and call count to its vertex
					// values.
					nd.setEdgeWeight(rootNode._bundleName,weight);
					nd.setEdgeCount(rootNode._bundleName,count);
					nd._vertexWeight += childFrame._metrics.getTotalTime();
					nd._vertexCount += childFrame._metrics.getCount();
					nextNode = nd; // Assign the existing node to the nextNode
				}
				else {
					childNode.setEdgeWeight(rootNode._bundleName,weight);
					childNode.setEdgeCount(rootNode._bundleName,count);
					childNode._vertexWeight += childFrame._metrics.getTotalTime();
					childNode._vertexCount += childFrame._metrics.getCount();
					rootNode._childNodeSet.add(childNode);
					// Only new children add a line to the text tree, indented by the parent's
					// level.
					appendNode(rootNode,nextNode, level, b);
				}
			}
			else {
				// rootNode's vertex values sum every frame merged into it, both its own and those
				// of same-bundle callees.
				rootNode._vertexWeight += childFrame._metrics.getTotalTime();
				rootNode._vertexCount += childFrame._metrics.getCount();
			}
			// nextNode is the child node after a bundle change and rootNode otherwise, so
			// same-bundle frames do not deepen the tree.
			populateTree(childFrame,nextNode,threadId,interactionId,newLevel,b);
		}

		return b.toString();

	}
	
	/**
	 * Follows the same frames as populateTree but uses average data and counts 1 per call. Each
	 * node is kept in the list for its depth, so one instance is shared by every parent that
	 * reaches an equal node at that depth.
	 */
	private String populateLayers(Frame f, NodeObj rootNode, Long threadId, Long interactionId, int level,StringBuffer b) {
		
		Iterator<Frame> itr = f.childIterator().iterator();
		
		while (itr.hasNext() == true) {
			
			NodeObj nextNode = rootNode;
			int newLevel = level;
			
			Frame childFrame = itr.next();
			
			NodeObj childNode = new NodeObj(childFrame.getBundleName(),threadId,interactionId);
			
			if (childNode.equals(rootNode) == false) {
				
				Method rootMethod = EntityDictionary.getMethodDic().get(EntityDicHelper.getMethodKey(f.getClassName(), f.getMethodName()));
				Method childMethod = EntityDictionary.getMethodDic().get(EntityDicHelper.getMethodKey(childFrame.getClassName(), childFrame.getMethodName()));
				
				newLevel = newLevel + 1;
				double weight = 0;
				long count = 0;
				nextNode = childNode;
				
				try {
					weight += rootMethod.getAvgOutDataForMethod(EntityDicHelper.getMethodKey(childFrame.getClassName(), childFrame.getMethodName()));
					// Only count for the local method to method relationship
					count += 1;
					if (Controller._debug) {
						System.err.println(" ---- ");System.err.println("Bundle: "+rootMethod.getBundleName()+" -> "+childFrame.getBundleName());
						System.err.println("Method: "+rootMethod.toString()+" -> "+EntityDicHelper.getMethodKey(childFrame.getClassName(), childFrame.getMethodName())+" :: "+count);
					}
				}
				
				catch (NullPointerException npe) {
					if (Controller._debug) System.err.println("Out method data exchange not found for: "+rootMethod+" => "+childMethod);
				}
				
				try {
					weight += rootMethod.getAvgInDataForMethod(EntityDicHelper.getMethodKey(childFrame.getClassName(), childFrame.getMethodName()));
				}
				
				catch (NullPointerException npe) {
					if (Controller._debug) System.err.println("In method data exchange not found for: "+rootMethod+" <= "+childMethod);
				}
				
				// Lists are created on first use; newLevel is at least 1 here, which leaves key 0
				// to analyzeExecGraph.
				if (execLayers.get(newLevel) == null)
					execLayers.put(newLevel, new ArrayList<NodeObj>());
				
				// Reuse the node if this layer already holds it
				if (execLayers.get(newLevel).contains(childNode) == true) {
					NodeObj nd = execLayers.get(newLevel).get(execLayers.get(newLevel).indexOf(childNode));
					nd.setEdgeWeight(rootNode._bundleName,weight);
					nd.setEdgeCount(rootNode._bundleName,count);
					nd._vertexWeight += childFrame._metrics.getTotalTime();
					nd._vertexCount += childFrame._metrics.getCount();
					// The shared instance is also added to this parent's child set, so one layer
					// node can sit under several parents.
					rootNode._childNodeSet.add(nd);
					nextNode = nd; // Assign the existing node to the nextNode
				}
				else {
					childNode.setEdgeWeight(rootNode._bundleName,weight);
					childNode.setEdgeCount(rootNode._bundleName,count);
					childNode._vertexWeight += childFrame._metrics.getTotalTime();
					childNode._vertexCount += childFrame._metrics.getCount();
					execLayers.get(newLevel).add(childNode);
					rootNode._childNodeSet.add(childNode);
				}			
			}
			else {
				rootNode._vertexWeight += childFrame._metrics.getTotalTime();
				rootNode._vertexCount += childFrame._metrics.getCount();
			}
			populateLayers(childFrame,nextNode,threadId,interactionId,newLevel,b);
		}
		
		return b.toString();
		
	}

	/**
	 * Appends one line per node: level copies of "| ", then "+--", bundle, thread, interaction and
	 * the edge values stored for the parent's bundle, so level 2 gives "| | +--B :: t=1 :: i=3 -->
	 * w:...".
	 */
	public void appendNode(NodeObj parentNode,NodeObj childNode, int level, StringBuffer b) {
		
		for (int i=0; i<level;i++) {
			b.append("| ");
		}
		
		b.append("+--");
		b.append(childNode._bundleName+" :: t="+childNode._threadId+" :: i="+childNode._interactionId+" --> w:"+childNode.getEdgeWeight(parentNode._bundleName)+", count:"+childNode.getEdgeCount(parentNode._bundleName)+" \n");
	}
	/**
	 * Pre-order walk that appends each child at level and its subtree at level+1, then returns all
	 * the text in b, including anything already there.
	 */
	public String printTree(NodeObj pNode, int level,StringBuffer b) {
		for (NodeObj cNode : pNode._childNodeSet) {
			appendNode(pNode,cNode,level,b);
			printTree(cNode,level+1,b);
		}
		return b.toString();
	}
}

package org.eclipse.ercp.xml.dom;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Cette classe représente une instruction de construction.
 */
public class ProcessingInstructionImpl extends CharacterDataImpl implements ProcessingInstruction
{
	protected String target;

	/**
	 * Constructeur de l'instruction de construction
	 * @param ownerDocument le document ayant cette instruction de construction
	 * @param target la cible de l'instruction
	 * @param data les données de l'instruction
	 */
	public ProcessingInstructionImpl(DocumentImpl ownerDocument, String target, String data)
	{
		super(ownerDocument, data);
		this.target = target;
	}

	/**
	 * @see org.w3c.dom.ProcessingInstruction#getTarget()
	 */
	public String getTarget()
	{
		return target;
	}

	/**
	 * @see org.w3c.dom.Node#getNodeType()
	 */
	public short getNodeType()
	{
		return Node.PROCESSING_INSTRUCTION_NODE;
	}

	/**
	 * @see org.w3c.dom.Node#getNodeName()
	 */
	public String getNodeName()
	{
		// The node name of a processing instruction is its target.
		return target;
	}

	/**
	 * @see org.w3c.dom.Node#cloneNode(boolean)
	 */
	public Node cloneNode(boolean deep)
	{
		// The deep flag is ignored because a processing instruction has no children. The copy has
		// no parent.
		return new ProcessingInstructionImpl(ownerDocument, target, data);
	}
}

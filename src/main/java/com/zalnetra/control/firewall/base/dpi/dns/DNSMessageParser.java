/*
 * Decodes one DNS message in place from a ByteBuffer and exposes its header, its questions and its
 * A, AAAA and CNAME records; it can also write a query copy or an NXDOMAIN reply. decode reads the
 * header, then questions, answers, authority and additional records in wire order, with decodeName
 * resolving compression pointers into absolute buffer offsets. Names keep only those offsets, so
 * the buffer given to decode must stay unchanged while names, records, print or encodeQuery read
 * from it. One parser can be reused: each decode calls reset, and the lists returned by the
 * getters are the parser's own, cleared by the next decode.
 */
package com.zalnetra.control.firewall.base.dpi.dns;

import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class DNSMessageParser {

	/**
	 * The two top bits set mark a compression pointer; the low 14 bits carry the offset from the
	 * message start.
	 */
	private static final int DNS_COMPRESSION_FLAGS = 0xC000;
	private static final int CLASS_IN = 1;

	// Message
	private ByteBuffer data;
	/**
	 * Absolute position of the header's first byte in data; compression offsets are added to it,
	 * and decode puts the position back here when done.
	 */
	private int dnsBegin;

	/**
	 * Set true at the start of decode and cleared on failure; after a failure the section lists
	 * keep whatever was parsed before it.
	 */
	private boolean valid;

	private int id = -1;
	private int flags = -1;

	private final ArrayList<DNSQuestion> questions;
	private final ArrayList<DNSRecord> answers;
	private final ArrayList<DNSRecord> authorityRecords;
	private final ArrayList<DNSRecord> additionalRecords;

	/**
	 * Scratch arrays reused for every address read; ARecord clones them, so a stored record is not
	 * changed by later reads.
	 */
	private final byte[] inet4Bytes;
	private final byte[] inet6Bytes;

	/**
	 * Scratch label offsets filled by decodeName; DNSName copies out the used entries, so the
	 * array can be refilled for the next name.
	 */
	private final int[] labels;

	public DNSMessageParser() {
		this.questions = new ArrayList<>();
		this.answers = new ArrayList<>();
		this.authorityRecords = new ArrayList<>();
		this.additionalRecords = new ArrayList<>();

		this.inet4Bytes = new byte[4];
		this.inet6Bytes = new byte[16];

		this.labels = new int[16];
	}

	public void reset(){
		valid = false;
		id = -1;
		flags = -1;

		questions.clear();
		answers.clear();
		authorityRecords.clear();
		additionalRecords.clear();
	}

	/**
	 *  Parse a datagram known to contain a DNS message
	 * @param data
	 */
	public void decode(ByteBuffer data){

		// Clearing first means a failed decode never leaves lists from an earlier message behind.
		reset();

		valid = true;
		this.data = data;
		// Header fields below are relative reads starting here; the header is 12 bytes.
		this.dnsBegin = data.position();

		try {

			//
			// Header
			//

			// Transaction id
			this.id = data.getShort() & 0xFFFF;

			// Flags
			this.flags = data.getShort() & 0xFFFF;

			// Number of questions
			int qdCount = data.getShort() & 0xFFFF;

			// Number of answers
			int anCount = data.getShort() & 0xFFFF;

			// Number of authority records
			int nsCount = data.getShort() & 0xFFFF;

			// Number of additional records
			int arCount = data.getShort() & 0xFFFF;

			// Sections must be parsed in this order because each starts where the previous one's
			// relative reads stopped; counts come straight from the header, so a count too large
			// runs off the end and throws BufferUnderflowException or IndexOutOfBoundsException,
			// which the catch below turns into valid = false.
			parseQuestions(qdCount, questions);
			parseRecords(anCount, answers);
			parseRecords(nsCount, authorityRecords);
			parseRecords(arCount, additionalRecords);

		} catch(IndexOutOfBoundsException | BufferUnderflowException | IllegalArgumentException e){

			// It is possible that the message we received is not valid, either because it
			// is garbage data or because we only have a partial view of the message

			valid = false;
		} catch(Exception e){

			// Should not happen
			valid = false;
		} finally {

			// Always reset the incoming buffer position
			((Buffer) data).position(dnsBegin);
		}
	}

	/**
	 * Each question is a name followed by 2-byte type and 2-byte class.
	 */
	private void parseQuestions(int count, ArrayList<DNSQuestion> output){
		for(int i=0; i<count; i++){
			DNSName qname = decodeName();
			int qtype = data.getShort() & 0xFFFF;
			int qclass = data.getShort() & 0xFFFF;
			DNSQuestion question = new DNSQuestion(qname, qtype, qclass);
			output.add(question);
		}
	}

	private void parseRecords(int count, ArrayList<DNSRecord> output){
		for(int j=0; j<count; j++){
			DNSName rname = decodeName();
			int type = data.getShort() & 0xFFFF;
			int rclass = data.getShort() & 0xFFFF;
			// Masking into a long keeps values of 0x80000000 and above positive, which the
			// DNSRecord constructor would otherwise reject as ttl < 0.
			long ttl = data.getInt() & 0x00000000FFFFFFFFL;	// Careful to the sign
			int rdlength = data.getShort() & 0xFFFF;
			// The end of the RDATA is computed before reading it so the position can be set there
			// afterwards for any type; types other than A, AAAA and CNAME are skipped unread.
			int indexAfterRecord = data.position() + rdlength;

			if(type == DNSRecord.ARecord.TYPE_V4 || type == DNSRecord.ARecord.TYPE_V6){

				byte[] inetAddress;
				if(type == DNSRecord.ARecord.TYPE_V4){
					// A wrong RDATA length throws IllegalArgumentException, which decode catches
					// and turns into valid = false.
					if(rdlength != 4){
						throw new IllegalArgumentException("type=" + type + ", rdlength=" + rdlength);
					}
					inetAddress = inet4Bytes;
				} else {
					if(rdlength != 16){
						throw new IllegalArgumentException("type=" + type + ", rdlength=" + rdlength);
					}
					inetAddress = inet6Bytes;
				}
				data.get(inetAddress);

				DNSRecord.ARecord record = new DNSRecord.ARecord(rname, type, ttl, inetAddress);
				output.add(record);

			} else if(type == DNSRecord.CNAMERecord.TYPE){

				// CNAME RDATA is itself a name and may be compressed.
				DNSName cname = decodeName();

				DNSRecord.CNAMERecord record = new DNSRecord.CNAMERecord(rname, ttl, cname);
				output.add(record);
			}

			((Buffer) data).position(indexAfterRecord);
		}
	}

	// DNS name compression
	private DNSName decodeName(){
		// indexBefore always holds the offset of the length byte being read; that offset is what
		// gets stored for each label.
		int indexBefore = data.position();
		int startIndex = indexBefore;
		int labelCount = 0;
		// Stays -1 until known; it becomes the position just after the name in the record, where
		// the caller's reads resume.
		int encodedInstructions = -1;
		int encodedSize = 0;

		// Absolute gets are used so the buffer position does not move while pointers jump around.
		int len = data.get(startIndex) & 0xFF;
		startIndex++;

		while(len != 0){

			// Any length above 63 is treated as a pointer; only its low six bits feed the offset.
			if(len > 0x3F){

				// Compressed entry

				// Get the offset
				int lowByte = data.get(startIndex) & 0xFF;

				// next encoded occurrence of the name
				int dnsOffset = ((len & 0x3F) << 8) | lowByte;

				// The encoded name ends after the first pointer
				if(encodedInstructions < 0){
					// Only the first pointer decides where the name ends in the stream: the
					// pointer is two bytes, so reading resumes right after its second byte.
					encodedInstructions = startIndex + 1;
				}

				// Offsets count from the message start; bytes 0xC0 0x0C give offset 12, the first
				// byte after the 12-byte header.
				startIndex = dnsBegin + dnsOffset;
				indexBefore = startIndex;
				len = data.get(startIndex) & 0xFF;
				startIndex++;

				// A pointer that lands on another pointer ends the name with valid = false,
				// keeping the labels gathered so far.
				if(len > 0x3F){

					// Compressed pointer to compressed entry ... should not happen
					valid = false;
					break;
				}

			} else {

				// Regular string label
				if(labelCount == labels.length){
					System.arraycopy(labels, 1, labels, 0, labels.length-1);
					labelCount--;
				}
				labels[labelCount] = indexBefore;
				labelCount++;

				// Only label bytes count toward 255, not length bytes. When the limit is passed
				// before any pointer, encodedInstructions is still -1, and the position call below
				// throws IllegalArgumentException, which decode catches.
				encodedSize += len;
				if(encodedSize > 255){
					valid = false;
					break;
				}

				startIndex += len;
				indexBefore = startIndex;
				len = data.get(startIndex) & 0xFF;
				startIndex++;
			}
		}

		// For an uncompressed name, reading resumes after the terminating zero byte.
		if(len == 0 && encodedInstructions < 0){
			encodedInstructions = startIndex;
		}
		((Buffer) data).position(encodedInstructions);

		return new DNSName(labels, labelCount);
	}


	///////////////////////////////
	// PUBLIC API FOR PARSING

	/**
	 *
	 * Whether the DNS record is valid, meaning if the message
	 * seems correctly formatted or not
	 *
	 * @return
	 */
	public boolean isValid(){
		return valid;
	}

	/**
	 * Get the transaction id
	 * @return
	 */
	public int getId(){
		return id;
	}

	public int getFlags(){
		return flags;
	}

	public boolean isResponse(){
		return DNSCode.isResponse(flags);
	}

	public ArrayList<DNSQuestion> getQuestions(){
		return questions;
	}

	public ArrayList<DNSRecord> getAnswers(){
		return answers;
	}

	public ArrayList<DNSRecord> getAuthorityRecords(){
		return authorityRecords;
	}

	public ArrayList<DNSRecord> getAdditionalRecords(){
		return additionalRecords;
	}

	public ArrayList<DNSReverseMapping> getReverseMapping(){
		// Only responses are mapped; a query yields null, not an empty list.
		if(DNSCode.isResponse(getFlags()) == false){
			return null;
		}

		// Names asked for as A or AAAA are the names each mapping should end at.
		HashSet<DNSName> domainNames = new HashSet<DNSName>();
		for(DNSQuestion question : questions){
			if(question.qtype == DNSRecord.ARecord.TYPE_V4 || question.qtype == DNSRecord.ARecord.TYPE_V6){
				domainNames.add(question.qname);
			}
		}

		ArrayList<DNSReverseMapping> reverse = new ArrayList<>();
		for(DNSRecord answerRecord : answers){

			// Only A and AAAA answers produce mappings; CNAME answers are used only through
			// recurse.
			if(answerRecord instanceof DNSRecord.ARecord){
				DNSRecord.ARecord a = (DNSRecord.ARecord)answerRecord;

				DNSName mappedName = recurse(a.name, domainNames);

				reverse.add(new DNSReverseMapping(mappedName, a.address));
			}
		}
		return reverse;
	}

	/**
	 * Walks a CNAME chain backward: returns name if it is one of the asked names, else finds a
	 * CNAME answer whose target equals name and continues from that alias's owner; with no match,
	 * name itself is returned. Matching uses DNSName.equals and the HashSet lookup.
	 */
	private DNSName recurse(DNSName name, HashSet<DNSName> destination){

		if(destination.contains(name)){
			return name;
		}

		for(DNSRecord candidate : answers){
			if(candidate instanceof DNSRecord.CNAMERecord){
				DNSRecord.CNAMERecord c = (DNSRecord.CNAMERecord)candidate;

				if(c.cname.equals(name)){
					return recurse(c.name, destination);
				}
			}
		}

		return name;
	}

	/**
	 * Pairs a resolved name with the address bytes of an A or AAAA answer; the array is the
	 * record's own array.
	 */
	public final class DNSReverseMapping {
		final DNSName name;
		final byte[] address; // Either 4 or 16 bytes

		DNSReverseMapping(DNSName name, byte[] address){
			this.name = name;
			this.address = address;
		}

		@Override
		public String toString(){
			StringBuilder str = new StringBuilder();
			str.append("[");

			// Lengths other than 4 or 16 print only the brackets, the arrow and the name.
			if(address.length == 4){

				EncodedServerId.printIPv4(str, address, 0);

			} else if(address.length == 16){

				EncodedServerId.printIPv6(str, address, 0);
			}

			return str.append(" -> ").append(name).append("]").toString();
		}
	}

	/**
	 * Rebuilds the decoded message as a query: same id and flags, the parsed questions only, and
	 * zero record counts. It needs a prior decode, since it reads label bytes from data, and the
	 * output is sized to the original message length.
	 */
	public ByteBuffer encodeQuery(){

		int size = data.limit() - dnsBegin;

		ByteBuffer buffer = ByteBuffer.allocate(size);

		buffer.putShort((short)id);
		buffer.putShort((short)flags);
		buffer.putShort((short)questions.size());
		buffer.putShort((short)0); // Answers
		buffer.putShort((short)0); // Authority records
		buffer.putShort((short)0); // Additional records

		// Maps a label's source offset in data to where it was written in buffer; questions that
		// shared label bytes through compression in the original share offsets, so a later one
		// ends with a pointer to the earlier copy.
		HashMap<Integer, Integer> knownOffsets = new HashMap<>();

		for(DNSQuestion q : questions){

			DNSName name = q.qname;

			boolean ok = false;
			for(int i=0; i<name.labels.length; i++){
				int label = name.labels[i];

				// Try to find this label in the encode
				Integer offset = knownOffsets.get(label);
				if(offset != null){

					// Use it
					buffer.putShort((short)(DNS_COMPRESSION_FLAGS | offset));
					// A pointer ends the name: the remaining labels already follow the earlier
					// copy, so no terminating zero is written.
					ok = true;
					break;
				}

				// Add this label -- remember its offset
				knownOffsets.put(label, buffer.position());

				// Encode it

				byte length = data.get(label);
				// Skips the length byte so the loop copies only the label's characters.
				label++;
				buffer.put(length);
				for(int j=0; j<length; j++){
					buffer.put(data.get(label + j));
				}
			}

			// Only names written out in full need the zero byte.
			if(!ok){
				buffer.put((byte)0);	// Terminating zero
			}

			buffer.putShort((short)q.qtype);
			buffer.putShort((short)q.qclass);

		}

		((Buffer) buffer).flip();
		return buffer;
	}

	/**
	 * Writes an NXDOMAIN reply at destinationBuffer's position: QR bit and rcode 3 ORed into the
	 * caller's flags, one question and no records. The label offsets in question.qname are read
	 * from originalMessageData, so it must be the buffer the question was decoded from; labels are
	 * copied in full, never compressed.
	 */
	public static void encodeNxDomain(int id, int flags, DNSQuestion question, ByteBuffer originalMessageData, ByteBuffer destinationBuffer){

		destinationBuffer.putShort((short) id);
		destinationBuffer.putShort((short) (DNSCode.QUERY_RESPONSE | flags | DNSCode.RCODE_NX_DOMAIN));
		destinationBuffer.putShort((short) 1); // Questions
		destinationBuffer.putShort((short) 0); // Answers
		destinationBuffer.putShort((short) 0); // Authority records
		destinationBuffer.putShort((short) 0); // Additional records

		// We just copy the dns question (whatever)
		DNSName qname = question.qname;
		for(int i=0; i<qname.labels.length; i++){
			int label = qname.labels[i];
			byte length = originalMessageData.get(label);
			label++;
			destinationBuffer.put(length);
			for(int j=0; j<length; j++){
				destinationBuffer.put(originalMessageData.get(label + j));
			}
		}
		destinationBuffer.put((byte)0);	// Terminating zero
		destinationBuffer.putShort((short)question.qtype);
		destinationBuffer.putShort((short)question.qclass);
	}

	/**
	 * Same reply, but the name bytes come from decoder.putDNSName, and this method appends the
	 * terminating zero after them.
	 */
	public static void encodeNxDomain(int id, int flags, ServerNameDecoder decoder, int qtype, int qclass, ByteBuffer destinationBuffer){

		destinationBuffer.putShort((short) id);
		destinationBuffer.putShort((short) (DNSCode.QUERY_RESPONSE | flags | DNSCode.RCODE_NX_DOMAIN));
		destinationBuffer.putShort((short) 1); // Questions
		destinationBuffer.putShort((short) 0); // Answers
		destinationBuffer.putShort((short) 0); // Authority records
		destinationBuffer.putShort((short) 0); // Additional records

		decoder.putDNSName(destinationBuffer);

		destinationBuffer.put((byte)0);	// Terminating zero
		destinationBuffer.putShort((short)qtype);
		destinationBuffer.putShort((short)qclass);


	}

	public void print(){

		// Dumps the decoded message to standard output, a header line then one line per question
		// and record.
		System.out.println();

		StringBuilder b = new StringBuilder();

		b.append(DNSCode.isResponse(getFlags()) ? "Response" : "Query");

		switch(DNSCode.getOpcode(getFlags())){
		case DNSCode.OPCODE_STANDARD_QUERY :
			b.append(" OpcodeQuery");
			break;
		case DNSCode.OPCODE_INVERSE_QUERY :
			b.append(" OpcodeInverseQuery");
			break;
		case DNSCode.OPCODE_STATUS :
			b.append(" OpcodeStatus");
			break;
		default : b.append(" Opcode(").append(DNSCode.getOpcode(getFlags())).append(")");
		}
		if(DNSCode.isAuthoritativeAnswer(getFlags())){
			b.append(" Authoritative");
		}
		if(DNSCode.isTruncated(getFlags())){
			b.append(" Truncation");
		}
		if(DNSCode.isRecursionDesired(getFlags())){
			b.append(" RecursionDesired");
		}
		if(DNSCode.isRecursionAvailable(getFlags())){
			b.append(" RecursionAvailable");
		}
		if(DNSCode.getReserved(getFlags())){
			b.append(" z=" + DNSCode.getReserved(getFlags()));
		}
		if(DNSCode.isAuthenticData(getFlags())){
			b.append(" AuthenticData");
		}
		if(DNSCode.isCheckingDisabled(getFlags())){
			b.append(" CheckingDisabled");
		}
		// The constant compared against is 0, so any nonzero rcode is printed.
		if (DNSCode.getResponseCode(getFlags()) != DNSCode.OPCODE_STANDARD_QUERY) {
			b.append(" rcode=" + DNSCode.getResponseCode(getFlags()));
		}

		System.out.println("DNS id=" + Integer.toHexString(id) + " " + b);

		if(!questions.isEmpty()){
			System.out.println(" " + questions.size() + " questions:");
			for(DNSQuestion question : questions){
				// toString reads label bytes from data, so this must run before the buffer is
				// reused.
				System.out.println("  " + question.toString(data));
			}
		}

		if(!answers.isEmpty()){
			System.out.println(" " + answers.size() + " answers:");
			for(DNSRecord r : answers){
				System.out.println("  " + r.toString(data));
			}
		}

		if(!authorityRecords.isEmpty()){
			System.out.println(" " + authorityRecords.size() + " authority records:");
			for(DNSRecord r : authorityRecords){
				System.out.println("  " + r.toString(data));
			}
		}

		if(!additionalRecords.isEmpty()){
			System.out.println(" " + additionalRecords.size() + " additional records:");
			for(DNSRecord r : additionalRecords){
				System.out.println("  " + r.toString(data));
			}
		}
	}

}

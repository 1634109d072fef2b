/*
 * Defines two protobuf message types, UpstreamData and LabelWorkerAddrsEntry, each with an
 * immutable message class, a read-only interface shared with its builder, and a mutable Builder.
 * Bytes are turned into a message by a PARSER that runs a private tag-reading constructor. A
 * builder's values reach a new message through buildPartial, and a message writes itself out
 * through writeTo after getSerializedSize has memoized its length. Each class records field
 * presence in bitField0_ bits and stores strings as either a String or a UTF-8 ByteString,
 * converting lazily. The outer class's static block builds the file descriptor and the reflection
 * tables that the nested classes read.
 */
package com.alibaba.schedulerx.protocol;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Holder for the two message types and for the descriptor state they share; the private
 * constructor keeps it from being instantiated.
 */
public final class Common {
  private Common() {}
  /**
   * No extensions are declared here, so there is nothing to add to the registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Read accessors shared by UpstreamData and its Builder, so code can read either one the same
   * way. The has-methods are the only way to tell an unset field from one set to the empty string,
   * since both read as "".
   */
  public interface UpstreamDataOrBuilder extends
      MessageOrBuilder {
    
    boolean hasJobName();
    String getJobName();
    ByteString
        getJobNameBytes();
    boolean hasData();
    String getData();
    ByteString
        getDataBytes();
  }
  
  /**
   * Immutable message with a job name (field 1) and a data string (field 2). Both must be set for
   * isInitialized to pass, so build() and the checking parseFrom methods reject a message that
   * lacks either one.
   */
  public static final class UpstreamData extends
      GeneratedMessage implements UpstreamDataOrBuilder {
    /**
     * Used by buildPartial: takes the builder's unknown fields here, and buildPartial then copies
     * the field values and presence bits in itself.
     */
    private UpstreamData(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Only for the default instance; the boolean just selects this overload. The fields are filled
     * afterwards by initFields in the static block.
     */
    private UpstreamData(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
    
    /**
     * Shared empty instance, set once in the static block at the end of the class; its strings are
     * empty and no presence bit is set.
     */
    private static final UpstreamData defaultInstance;
    public static UpstreamData getDefaultInstance() {
      return defaultInstance;
    }
    
    @Override
    public UpstreamData getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Fields whose tags this class does not know; they are kept so writeTo writes them back and
     * getSerializedSize counts them.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor run by PARSER. Defaults are set first, so a field absent from the input
     * reads as an empty string. Each tag is (field number << 3) | wire type: tag 10 is field 1
     * length-delimited ((1 << 3) | 2) and tag 18 is field 2 ((2 << 3) | 2). A repeated tag
     * overwrites the earlier value, so the last occurrence wins.
     */
    private UpstreamData(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // A zero tag means the input is exhausted.
            case 0:
              done = true;
              break;
            default: {
              // An unknown tag is stored in unknownFields; parseUnknownField returns false on an
              // end-group tag, which also ends this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 10: {
              // Raw bytes are stored without a UTF-8 check; getJobName decodes them on first read.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              jobName_ = bs;
              break;
            }
            case 18: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000002;
              data_ = bs;
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partly filled message travels on the exception, so a caller such as
        // Builder.mergeFrom can keep the fields read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Other I/O failures are rewrapped so callers only see InvalidProtocolBufferException,
        // again with the partial message attached.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so even an unfinished message has its unknown
        // fields frozen.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_UpstreamData_descriptor;
    }
    
    /**
     * The reflection table is built in Common's static block; ensureFieldAccessorsInitialized
     * binds it to this class and its Builder the first time it is needed.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_UpstreamData_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.alibaba.schedulerx.protocol.Common.UpstreamData.class, com.alibaba.schedulerx.protocol.Common.UpstreamData.Builder.class);
    }
    
    /**
     * Entry point for every parseFrom overload. parsePartialFrom does no required-field check; the
     * inherited parseFrom methods of AbstractParser add that check on top.
     */
    public static Parser<UpstreamData> PARSER =
        new AbstractParser<UpstreamData>() {
      public UpstreamData parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new UpstreamData(input, extensionRegistry);
      }
    };
    
    @Override
    public Parser<UpstreamData> getParserForType() {
      return PARSER;
    }
    
    /**
     * Presence bits: 0x1 for the job name, 0x2 for data. They are set only while parsing or in
     * buildPartial and do not change afterwards.
     */
    private int bitField0_;
    /**
     * Field number 1; combined with wire type 2 it gives tag 10 in the parser.
     */
    public static final int JOB_NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a UTF-8 ByteString; the getters swap it for whichever form was last
     * asked for.
     */
    private Object jobName_;
    public boolean hasJobName() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Returns a stored String directly. Otherwise it decodes the bytes and caches the String only
     * when they are valid UTF-8, so malformed bytes stay unchanged for getJobNameBytes. For such
     * bytes the decoded String holds replacement characters and is rebuilt on each call.
     */
    public String getJobName() {
      Object ref = jobName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          jobName_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a String once and caches the ByteString in its place, so writeTo and
     * getSerializedSize do not re-encode it on every call.
     */
    public ByteString
        getJobNameBytes() {
      Object ref = jobName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        jobName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    public static final int DATA_FIELD_NUMBER = 2;
    /**
     * Same String-or-ByteString storage as jobName_, with bit 0x2 as its presence flag.
     */
    private Object data_;
    public boolean hasData() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Lazy decode as in getJobName: the String replaces the bytes only if they are valid UTF-8.
     */
    public String getData() {
      Object ref = data_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          data_ = s;
        }
        return s;
      }
    }
    /**
     * Lazy encode as in getJobNameBytes: the cached ByteString replaces the String.
     */
    public ByteString
        getDataBytes() {
      Object ref = data_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        data_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    /**
     * Values an unset field reads as; called before parsing and for the default instance.
     */
    private void initFields() {
      jobName_ = "";
      data_ = "";
    }
    /**
     * Cache for isInitialized: -1 means not yet checked, 0 false, 1 true. The cache holds because
     * the fields do not change after construction.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;
      
      // A missing job name or missing data fails the check. For example, a message with only data
      // set yields false, cached as 0.
      if (!hasJobName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasData()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes the set fields in field-number order, then the unknown fields. Unset fields are
     * skipped entirely, not written as empty strings.
     */
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      // The result is unused here; the call fills memoizedSerializedSize so later size queries
      // return at once.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getJobNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getDataBytes());
      }
      getUnknownFields().writeTo(output);
    }
    
    /**
     * -1 marks the size as not yet computed.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      // computeBytesSize counts the tag, the length varint and the payload: a job name "job" adds
      // 1 + 1 + 3 = 5 bytes.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeBytesSize(1, getJobNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeBytesSize(2, getDataBytes());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    /**
     * Java serialization is handed to the superclass, which substitutes its own serialized form of
     * the message.
     */
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }
    
    
    /**
     * Each parseFrom overload delegates to PARSER; unlike parsePartialFrom, these throw if the job
     * name or data is missing.
     */
    public static UpstreamData parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static UpstreamData parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static UpstreamData parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static UpstreamData parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static UpstreamData parseFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static UpstreamData parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can
     * follow one another on one stream.
     */
    public static UpstreamData parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static UpstreamData parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static UpstreamData parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static UpstreamData parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    /**
     * A new builder starts with no presence bits set and empty-string values.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies a prototype's set fields and unknown fields into a fresh builder; mergeFrom returns
     * early for the default instance.
     */
    public static Builder newBuilder(UpstreamData prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Used by the library when this message sits inside a parent builder, so that changes made
     * here can reach the parent.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    
    /**
     * Mutable builder. Its bitField0_ uses the same bit for each field as the message does.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements UpstreamDataOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_UpstreamData_descriptor;
      }
      
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_UpstreamData_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                com.alibaba.schedulerx.protocol.Common.UpstreamData.class, com.alibaba.schedulerx.protocol.Common.UpstreamData.Builder.class);
      }
      
      
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.alibaba.schedulerx.protocol.Common.UpstreamData.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets both values to empty strings and drops their presence bits; super.clear() handles
       * the unknown fields.
       */
      public Builder clear() {
        super.clear();
        jobName_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        data_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      
      /**
       * Copies by building a partial message and merging it into a new builder, so unset fields
       * stay unset in the clone.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_UpstreamData_descriptor;
      }
      
      public com.alibaba.schedulerx.protocol.Common.UpstreamData getDefaultInstanceForType() {
        return com.alibaba.schedulerx.protocol.Common.UpstreamData.getDefaultInstance();
      }
      
      /**
       * Throws UninitializedMessageException when the job name or data is unset; buildPartial
       * skips that check.
       */
      public com.alibaba.schedulerx.protocol.Common.UpstreamData build() {
        com.alibaba.schedulerx.protocol.Common.UpstreamData result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies both values and carries over only the presence bits that are set. For example, a
       * builder on which only setJobName was called yields bitField0_ 0x1, with data_ still the
       * empty string. Values are copied by reference; String and ByteString are both immutable.
       */
      public com.alibaba.schedulerx.protocol.Common.UpstreamData buildPartial() {
        com.alibaba.schedulerx.protocol.Common.UpstreamData result = new com.alibaba.schedulerx.protocol.Common.UpstreamData(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.jobName_ = jobName_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.data_ = data_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      /**
       * Generic merge: a message of the same type takes the field-wise path below, and any other
       * goes through the superclass's reflective merge.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof com.alibaba.schedulerx.protocol.Common.UpstreamData) {
          return mergeFrom((com.alibaba.schedulerx.protocol.Common.UpstreamData)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * A field set in other overwrites this builder's value, and an unset one leaves it alone.
       * Unknown fields are merged rather than replaced.
       */
      public Builder mergeFrom(com.alibaba.schedulerx.protocol.Common.UpstreamData other) {
        // The default instance has no fields set, so merging it would change nothing.
        if (other == com.alibaba.schedulerx.protocol.Common.UpstreamData.getDefaultInstance()) return this;
        if (other.hasJobName()) {
          bitField0_ |= 0x00000001;
          jobName_ = other.jobName_;
          onChanged();
        }
        if (other.hasData()) {
          bitField0_ |= 0x00000002;
          data_ = other.data_;
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Same rule as the message's isInitialized, but recomputed on each call because builder
       * fields can change.
       */
      public final boolean isInitialized() {
        if (!hasJobName()) {
          
          return false;
        }
        if (!hasData()) {
          
          return false;
        }
        return true;
      }
      
      /**
       * Parses into a temporary message and merges it. On a parse error, the finally block still
       * merges the partial message taken from the exception before the exception is rethrown, so
       * the builder keeps whatever was read.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        com.alibaba.schedulerx.protocol.Common.UpstreamData parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (com.alibaba.schedulerx.protocol.Common.UpstreamData) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Same bit layout as the message: 0x1 for the job name, 0x2 for data.
       */
      private int bitField0_;
      
      private Object jobName_ = "";
      public boolean hasJobName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getJobName() {
        Object ref = jobName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            jobName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getJobNameBytes() {
        Object ref = jobName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          jobName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Null is rejected. The String is stored as is and encoded only when bytes are asked for.
       */
      public Builder setJobName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        jobName_ = value;
        onChanged();
        return this;
      }
      /**
       * Drops the presence bit and restores the default instance's value, the empty string.
       */
      public Builder clearJobName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        jobName_ = getDefaultInstance().getJobName();
        onChanged();
        return this;
      }
      /**
       * Stores the bytes without UTF-8 validation; an invalid sequence only shows when getJobName
       * decodes it.
       */
      public Builder setJobNameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        jobName_ = value;
        onChanged();
        return this;
      }
      
      private Object data_ = "";
      public boolean hasData() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public String getData() {
        Object ref = data_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            data_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getDataBytes() {
        Object ref = data_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          data_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Null is rejected as in setJobName; bit 0x2 records that data is set.
       */
      public Builder setData(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        data_ = value;
        onChanged();
        return this;
      }
      /**
       * Resets data to the default instance's empty string and clears bit 0x2.
       */
      public Builder clearData() {
        bitField0_ = (bitField0_ & ~0x00000002);
        data_ = getDefaultInstance().getData();
        onChanged();
        return this;
      }
      public Builder setDataBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        data_ = value;
        onChanged();
        return this;
      }
      
      
    }
    
    static {
      // Built with the noInit constructor and then given its defaults; this runs once, when the
      // class is initialized.
      defaultInstance = new UpstreamData(true);
      defaultInstance.initFields();
    }
    
  }
  
  /**
   * Read accessors shared by LabelWorkerAddrsEntry and its builder: an optional label, and an
   * ordered list of worker address strings read whole, by count or by index.
   */
  public interface LabelWorkerAddrsEntryOrBuilder extends
      MessageOrBuilder {
    
    boolean hasLabel();
    String getLabel();
    ByteString
        getLabelBytes();
    ProtocolStringList getWorkerAddrsList();
    int getWorkerAddrsCount();
    String getWorkerAddrs(int index);
    ByteString
        getWorkerAddrsBytes(int index);
  }
  
  /**
   * Immutable message with a label (field 1) and a repeated list of worker addresses (field 2). No
   * field is required, so isInitialized always returns true and build() never throws for missing
   * fields.
   */
  public static final class LabelWorkerAddrsEntry extends
      GeneratedMessage implements LabelWorkerAddrsEntryOrBuilder {
    private LabelWorkerAddrsEntry(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    private LabelWorkerAddrsEntry(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
    
    private static final LabelWorkerAddrsEntry defaultInstance;
    public static LabelWorkerAddrsEntry getDefaultInstance() {
      return defaultInstance;
    }
    
    @Override
    public LabelWorkerAddrsEntry getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor. Tag 10 sets the label, with the last occurrence winning; each tag 18
     * appends one address. Bit 0x2 of mutable_bitField0_ records whether the shared empty list has
     * been replaced by a fresh one. The first address allocates that list and later addresses
     * reuse it; for example, three tag-18 entries give one new list of size 3.
     */
    private LabelWorkerAddrsEntry(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 10: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              label_ = bs;
              break;
            }
            case 18: {
              ByteString bs = input.readBytes();
              if ((mutable_bitField0_ & 0x00000002) != 0x00000002) {
                workerAddrs_ = new LazyStringArrayList();
                mutable_bitField0_ |= 0x00000002;
              }
              workerAddrs_.add(bs);
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
          // The list is wrapped only if one was created; otherwise the field stays
          // LazyStringArrayList.EMPTY. This runs on failure too, so a partial message also gets
          // the read-only view.
          workerAddrs_ = workerAddrs_.getUnmodifiableView();
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry.class, com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry.Builder.class);
    }
    
    public static Parser<LabelWorkerAddrsEntry> PARSER =
        new AbstractParser<LabelWorkerAddrsEntry>() {
      public LabelWorkerAddrsEntry parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new LabelWorkerAddrsEntry(input, extensionRegistry);
      }
    };
    
    @Override
    public Parser<LabelWorkerAddrsEntry> getParserForType() {
      return PARSER;
    }
    
    /**
     * Only bit 0x1 (label present) is used here; the list has no presence bit, and its emptiness
     * stands in for one.
     */
    private int bitField0_;
    public static final int LABEL_FIELD_NUMBER = 1;
    private Object label_;
    public boolean hasLabel() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getLabel() {
      Object ref = label_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          label_ = s;
        }
        return s;
      }
    }
    public ByteString
        getLabelBytes() {
      Object ref = label_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        label_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    /**
     * Field number 2; with wire type 2 it gives tag 18, one tag per element.
     */
    public static final int WORKERADDRS_FIELD_NUMBER = 2;
    /**
     * Holds either the shared empty list or a list wrapped read-only; elements may stay as String
     * or ByteString until they are read.
     */
    private LazyStringList workerAddrs_;
    public ProtocolStringList
        getWorkerAddrsList() {
      return workerAddrs_;
    }
    public int getWorkerAddrsCount() {
      return workerAddrs_.size();
    }
    /**
     * An index outside 0 to count - 1 throws from the list's get.
     */
    public String getWorkerAddrs(int index) {
      return workerAddrs_.get(index);
    }
    public ByteString
        getWorkerAddrsBytes(int index) {
      return workerAddrs_.getByteString(index);
    }
    
    /**
     * Defaults: an empty label and the shared empty list; called before parsing and for the
     * default instance.
     */
    private void initFields() {
      label_ = "";
      workerAddrs_ = LazyStringArrayList.EMPTY;
    }
    private byte memoizedIsInitialized = -1;
    /**
     * With no required fields there is nothing to check, so the first call caches 1 and every call
     * returns true.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * The label is written only if set. Each address is written as its own field-2 entry in list
     * order, including an empty string.
     */
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getLabelBytes());
      }
      for (int i = 0; i < workerAddrs_.size(); i++) {
        output.writeBytes(2, workerAddrs_.getByteString(i));
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeBytesSize(1, getLabelBytes());
      }
      {
        int dataSize = 0;
        for (int i = 0; i < workerAddrs_.size(); i++) {
          dataSize += CodedOutputStream
            .computeBytesSizeNoTag(workerAddrs_.getByteString(i));
        }
        size += dataSize;
        // Tag 18 fits in one varint byte, so each element adds exactly one tag byte. For example,
        // with addresses "a" and "bc", dataSize = (1+1) + (1+2) = 5, and the 2 tag bytes make 7.
        size += 1 * getWorkerAddrsList().size();
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }
    
    
    public static LabelWorkerAddrsEntry parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static LabelWorkerAddrsEntry parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static LabelWorkerAddrsEntry parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static LabelWorkerAddrsEntry parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static LabelWorkerAddrsEntry parseFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static LabelWorkerAddrsEntry parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static LabelWorkerAddrsEntry parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static LabelWorkerAddrsEntry parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static LabelWorkerAddrsEntry parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static LabelWorkerAddrsEntry parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies a prototype's label, addresses and unknown fields into a fresh builder.
     */
    public static Builder newBuilder(LabelWorkerAddrsEntry prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements LabelWorkerAddrsEntryOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_descriptor;
      }
      
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry.class, com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry.Builder.class);
      }
      
      
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets the label and puts back the shared empty list. Clearing bit 0x2 means the next add
       * makes a fresh copy instead of writing into the shared list.
       */
      public Builder clear() {
        super.clear();
        label_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        workerAddrs_ = LazyStringArrayList.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      
      /**
       * buildPartial hands the current list to the message and marks it shared, so the original
       * builder and the clone each copy it before their next change.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return com.alibaba.schedulerx.protocol.Common.internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_descriptor;
      }
      
      public com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry getDefaultInstanceForType() {
        return com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry.getDefaultInstance();
      }
      
      public com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry build() {
        com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * The list is frozen into a read-only view and bit 0x2 is cleared. The message and the
       * builder then share it until the builder changes again, when ensureWorkerAddrsIsMutable
       * copies it first. Only the label bit reaches the message's bitField0_.
       */
      public com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry buildPartial() {
        com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry result = new com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.label_ = label_;
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          workerAddrs_ = workerAddrs_.getUnmodifiableView();
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.workerAddrs_ = workerAddrs_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry) {
          return mergeFrom((com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * A label set in other replaces this one. Addresses are appended: a builder holding [a]
       * merged with [b, c] ends with [a, b, c]. If this builder's list is empty, it adopts other's
       * list and marks it shared, which saves a copy.
       */
      public Builder mergeFrom(com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry other) {
        if (other == com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry.getDefaultInstance()) return this;
        if (other.hasLabel()) {
          bitField0_ |= 0x00000001;
          label_ = other.label_;
          onChanged();
        }
        if (!other.workerAddrs_.isEmpty()) {
          if (workerAddrs_.isEmpty()) {
            workerAddrs_ = other.workerAddrs_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureWorkerAddrsIsMutable();
            workerAddrs_.addAll(other.workerAddrs_);
          }
          onChanged();
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * No required fields, so any builder state can be built.
       */
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * As for UpstreamData: a partial message from a failed parse is still merged before the
       * exception propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x1 means the label is set. Bit 0x2 means workerAddrs_ is a list this builder owns and
       * may change in place; it is not a presence bit.
       */
      private int bitField0_;
      
      private Object label_ = "";
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public String getLabel() {
        Object ref = label_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            label_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getLabelBytes() {
        Object ref = label_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          label_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setLabel(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        label_ = value;
        onChanged();
        return this;
      }
      public Builder clearLabel() {
        bitField0_ = (bitField0_ & ~0x00000001);
        label_ = getDefaultInstance().getLabel();
        onChanged();
        return this;
      }
      public Builder setLabelBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        label_ = value;
        onChanged();
        return this;
      }
      
      /**
       * Starts as the shared empty list and is changed in place only after
       * ensureWorkerAddrsIsMutable has made a private copy.
       */
      private LazyStringList workerAddrs_ = LazyStringArrayList.EMPTY;
      /**
       * Copy-on-write: while bit 0x2 is clear, the current list may be shared with the default
       * list, a built message or a merged message. It is therefore copied into a new
       * LazyStringArrayList before any change.
       */
      private void ensureWorkerAddrsIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
          workerAddrs_ = new LazyStringArrayList(workerAddrs_);
          bitField0_ |= 0x00000002;
        }
      }
      /**
       * Returns a read-only view, so callers cannot change the list without going through the
       * setters and onChanged.
       */
      public ProtocolStringList
          getWorkerAddrsList() {
        return workerAddrs_.getUnmodifiableView();
      }
      public int getWorkerAddrsCount() {
        return workerAddrs_.size();
      }
      public String getWorkerAddrs(int index) {
        return workerAddrs_.get(index);
      }
      public ByteString
          getWorkerAddrsBytes(int index) {
        return workerAddrs_.getByteString(index);
      }
      /**
       * Replaces the address at index, which must already exist; null is rejected before the list
       * is touched.
       */
      public Builder setWorkerAddrs(
          int index, String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureWorkerAddrsIsMutable();
        workerAddrs_.set(index, value);
        onChanged();
        return this;
      }
      /**
       * Appends after the existing addresses; duplicates are kept.
       */
      public Builder addWorkerAddrs(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureWorkerAddrsIsMutable();
        workerAddrs_.add(value);
        onChanged();
        return this;
      }
      /**
       * Appends every element in iteration order to the builder's own list, using the library
       * helper.
       */
      public Builder addAllWorkerAddrs(
          Iterable<String> values) {
        ensureWorkerAddrsIsMutable();
        AbstractMessageLite.Builder.addAll(values, workerAddrs_);
        onChanged();
        return this;
      }
      /**
       * Swaps in the shared empty list instead of clearing the current one, which may be shared
       * with a built message.
       */
      public Builder clearWorkerAddrs() {
        workerAddrs_ = LazyStringArrayList.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
        return this;
      }
      /**
       * Appends raw bytes without UTF-8 validation; they are decoded when the element is read as a
       * String.
       */
      public Builder addWorkerAddrsBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  ensureWorkerAddrsIsMutable();
        workerAddrs_.add(value);
        onChanged();
        return this;
      }
      
      
    }
    
    static {
      defaultInstance = new LabelWorkerAddrsEntry(true);
      defaultInstance.initFields();
    }
    
  }
  /**
   * Descriptor and reflection table for each message type. They are assigned once in the static
   * block below and read by the nested classes' getDescriptor and internalGetFieldAccessorTable.
   */
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_alibaba_schedulerx_protocol_UpstreamData_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_com_alibaba_schedulerx_protocol_UpstreamData_fieldAccessorTable;
  private static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_fieldAccessorTable;
  /**
   * File-level descriptor, valid only after the static block below has run.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of the proto file; the library parses it at class initialization to
    // rebuild the message and field definitions at runtime.
    String[] descriptorData = {
      "\n\014common.proto\022\037com.alibaba.schedulerx.pro" +
      "tocol\".\n\014UpstreamData\022\020\n\010job_name\030\001 \002(\t\022\014" +
      "\n\004data\030\002 \002(\t\";\n\025LabelWorkerAddrsEntry\022\r\n" +
      "\005label\030\001 \001(\t\022\023\n\013workerAddrs\030\002 \003(\t"
    };
    // Callback that receives the built descriptor and stores it in the static field; returning
    // null means no extension registry is supplied.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          descriptor = root;
          return null;
        }
      };
    // Builds the descriptor with no dependency files. This must run before the lookups below,
    // which read the result through getDescriptor.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
    // Message types are indexed in declaration order: 0 is UpstreamData and 1 is
    // LabelWorkerAddrsEntry.
    internal_static_com_alibaba_schedulerx_protocol_UpstreamData_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are camel-case field names, in field order; the reflection table uses them to find
    // getJobName, hasData and the other accessors.
    internal_static_com_alibaba_schedulerx_protocol_UpstreamData_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_com_alibaba_schedulerx_protocol_UpstreamData_descriptor,
        new String[] { "JobName", "Data", });
    internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_com_alibaba_schedulerx_protocol_LabelWorkerAddrsEntry_descriptor,
        new String[] { "Label", "WorkerAddrs", });
  }
  
}

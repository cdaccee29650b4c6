/*
 * Result of demangling one function symbol. The constructors derive inSrc and isVirtualThunk from
 * the signature and the constructor/destructor variant, and getPresentation renders the result in
 * one of four forms.
 */
package com.ibm.contest.shared.gnudemangler;

public class DemangledFunc
{
	public final boolean inSrc;
	public final CtrDtrType ctrDtrType;
	public final boolean isVirtualThunk;
	
	final String basicSignature;
	
	public final boolean isGlobalInit;
	
	/**
	 * The global-initializer check comes first, before the in-source test. For example, signature
	 * f with BASE_OBJECT_CTR gives "f#BASE_OBJ", and a null signature gives "#VIRTUAL THUNK".
	 */
	public String getPresentation() {
		if (isGlobalInit) return "GLOBAL INITIALIZER: " + basicSignature;
		if (inSrc) {
			assert basicSignature != null;
			assert ctrDtrType == null || ctrDtrType.presentationSuffix == null;
			return basicSignature;
		} else {
			if (ctrDtrType != null) {
				assert basicSignature != null;
				assert ctrDtrType.presentationSuffix != null;
				return String.format("%s#%s", basicSignature, ctrDtrType.presentationSuffix);
			} else  {
				assert isVirtualThunk;
				return "#VIRTUAL THUNK";
			}
		}
	}
	
	DemangledFunc(String basicSignature_, CtrDtrType ctrDtrType_) {
		// a null signature denotes a virtual thunk
		assert basicSignature_ != null || ctrDtrType_ == null;
		ctrDtrType = ctrDtrType_;
		basicSignature = basicSignature_;
		isVirtualThunk = basicSignature_ == null;
		// For example, COMPLETE_DTR gives inSrc true, while DELETING_DTR gives false because it
		// has a suffix.
		inSrc = basicSignature_ != null
				         && (ctrDtrType_ == null || ctrDtrType_.presentationSuffix == null);
		isGlobalInit = false;
	}
	
	/**
	 * Keeps inSrc and the variant but sets isGlobalInit, which getPresentation checks before
	 * anything else.
	 */
	DemangledFunc(DemangledFunc that) { // global initializer of the given function
		assert !that.isVirtualThunk;
		ctrDtrType = that.ctrDtrType;
		basicSignature = that.basicSignature;
		isVirtualThunk = false;
		inSrc = that.inSrc;
		isGlobalInit = true;
	}
	
	/**
	 * A plain in-source function with no variant.
	 */
	public DemangledFunc (String basicSignature_) {
		ctrDtrType = null;
		basicSignature = basicSignature_;
		isVirtualThunk = false;
		inSrc = true;
		isGlobalInit = false;
	}
}

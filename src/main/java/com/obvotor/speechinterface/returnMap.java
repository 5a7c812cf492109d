package com.obvotor.speechinterface;

/**
 * Java wrapper around a native returnMap object reached through SpeechInterfaceJNI.
 */
public class returnMap {
	/**
	 * Native handle; zero means no native object.
	 */
	private long swigCPtr;
	/**
	 * True only while this wrapper is responsible for freeing the native object.
	 */
	protected boolean swigCMemOwn;

	/**
	 * With cMemoryOwn false, delete clears the handle but never frees the native object.
	 */
	protected returnMap(long cPtr, boolean cMemoryOwn) {
		
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(returnMap obj) {
		// Null maps to the zero handle.
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		// Frees the native object when the wrapper is collected, unless delete has already run.
		delete();
	}

	/**
	 * Delete - free memory.
	 */
	public synchronized void delete() {
		// Ownership is cleared before freeing so a repeated delete, including one from finalize,
		// frees nothing twice.
		if (swigCPtr != 0 && swigCMemOwn) {
			swigCMemOwn = false;
			SpeechInterfaceJNI.delete_returnMap(swigCPtr);
		}
		// Cleared even for non-owned handles, so the wrapper stops pointing at native memory
		// either way.
		swigCPtr = 0;
	}

	/**
	 * Set error setting.
	 * 
	 * @param currentRecognitionError
	 */
	public void setError(int currentRecognitionError) {
		// Every accessor passes this along with the handle, which keeps the wrapper reachable
		// during the native call so finalize cannot free the handle mid-call. All accessors read
		// or write the native object directly; nothing is cached on the Java side.
		SpeechInterfaceJNI.returnMap_error_set(swigCPtr, this, currentRecognitionError);
	}

	/**
	 * Get error setting.
	 * 
	 * @return Error code.
	 */
	public int getError() {
		// Values come straight from the native object, so they reflect any change made there since
		// the last call.
		return SpeechInterfaceJNI.returnMap_error_get(swigCPtr, this);
	}

	/**
	 * Set pron_qual setting.
	 * 
	 * @param pron_qual
	 */
	public void setPron_qual(int pron_qual) {
		SpeechInterfaceJNI.returnMap_pron_qual_set(swigCPtr, this, pron_qual);
	}

	/**
	 * Get pron_qual setting.
	 * 
	 * @return pronunciation quality code.
	 */
	public int getPron_qual() {
		return SpeechInterfaceJNI.returnMap_pron_qual_get(swigCPtr, this);
	}

	/**
	 * Set result setting.
	 * 
	 * @param results
	 *            Recognition results.
	 */
	public void setResult(String results) {
		SpeechInterfaceJNI.returnMap_result_set(swigCPtr, this, results);
	}

	/**
	 * Get result setting.
	 * 
	 * @return Results
	 */
	public String getResult() {
		return SpeechInterfaceJNI.returnMap_result_get(swigCPtr, this);
	}

	/**
	 * Set scoreBase setting.
	 * 
	 * @param scoreBase
	 */
	public void setScoreBase(float scoreBase) {
		SpeechInterfaceJNI.returnMap_scoreBase_set(swigCPtr, this, scoreBase);
	}

	/**
	 * Get scoreBase setting.
	 * 
	 * @return Base Score
	 */
	public float getScoreBase() {
		return SpeechInterfaceJNI.returnMap_scoreBase_get(swigCPtr, this);
	}

	/**
	 * Set scoreBest setting.
	 * 
	 * @param scoreBest
	 */
	public void setScoreBest(float scoreBest) {
		SpeechInterfaceJNI.returnMap_scoreBest_set(swigCPtr, this, scoreBest);
	}

	/**
	 * Get scoreBest setting.
	 * 
	 * @return Best Score
	 */
	public float getScoreBest() {
		return SpeechInterfaceJNI.returnMap_scoreBest_get(swigCPtr, this);
	}

	/**
	 * Set scoreAlign setting.
	 * 
	 * @param scoreAlign
	 */
	public void setScoreAlign(float scoreAlign) {
		SpeechInterfaceJNI.returnMap_scoreAlign_set(swigCPtr, this, scoreAlign);
	}

	/**
	 * Get scoreAlign setting.
	 * 
	 * @return Align Score
	 */
	public float getScoreAlign() {
		return SpeechInterfaceJNI.returnMap_scoreAlign_get(swigCPtr, this);
	}

	/**
	 * Set duration setting.
	 * 
	 * @param duration
	 */
	public void setDuration(float duration) {
		SpeechInterfaceJNI.returnMap_duration_set(swigCPtr, this, duration);
	}

	/**
	 * Get duration setting.
	 * 
	 * @return duration
	 */
	public float getDuration() {
		return SpeechInterfaceJNI.returnMap_duration_get(swigCPtr, this);
	}

	/**
	 * Set scorePronunciation setting.
	 * 
	 * @param scorePronunciation
	 */
	public void setScorePronunciation(float scorePronunciation) {
		SpeechInterfaceJNI.returnMap_scorePronunciation_set(swigCPtr, this, scorePronunciation);
	}

	/**
	 * Get scorePronunciation setting.
	 * 
	 * @return Pronunciation score
	 */
	public float getScorePronunciation() {
		return SpeechInterfaceJNI.returnMap_scorePronunciation_get(swigCPtr, this);
	}

	/**
	 * Set scoreDuration setting.
	 * 
	 * @param scoreDuration
	 */
	public void setScoreDuration(float scoreDuration) {
		SpeechInterfaceJNI.returnMap_scoreDuration_set(swigCPtr, this, scoreDuration);
	}

	/**
	 * Get scoreDuration setting.
	 * 
	 * @return Duration score
	 */
	public float getScoreDuration() {
		return SpeechInterfaceJNI.returnMap_scoreDuration_get(swigCPtr, this);
	}

	/**
	 * Set scoreIntonation setting.
	 * 
	 * @param scoreIntonation
	 */
	public void setScoreIntonation(float scoreIntonation) {
		SpeechInterfaceJNI.returnMap_scoreIntonation_set(swigCPtr, this, scoreIntonation);
	}

	/**
	 * Get scoreIntonation setting.
	 * 
	 * @return Intonation score
	 */
	public float getScoreIntonation() {
		return SpeechInterfaceJNI.returnMap_scoreIntonation_get(swigCPtr, this);
	}

	/**
	 * Set base setting.
	 * 
	 * @param base
	 *            Baseforms
	 */
	public void setBase(String base) {
		SpeechInterfaceJNI.returnMap_base_set(swigCPtr, this, base);
	}

	/**
	 * Get base setting.
	 * 
	 * @return Baseforms
	 */
	public String getBase() {
		return SpeechInterfaceJNI.returnMap_base_get(swigCPtr, this);
	}

	/**
	 * Set pass1 setting.
	 * 
	 * @param pass1
	 *            pass1 output
	 */
	public void setPass1(String pass1) {
		SpeechInterfaceJNI.returnMap_pass1_set(swigCPtr, this, pass1);
	}

	/**
	 * Get pass1 setting.
	 * 
	 * @return pass1 output
	 */
	public String getPass1() {
		return SpeechInterfaceJNI.returnMap_pass1_get(swigCPtr, this);
	}

	/**
	 * Set pass2 setting.
	 * 
	 * @param pass2
	 *            pass2 output
	 */
	public void setPass2(String pass2) {
		SpeechInterfaceJNI.returnMap_pass2_set(swigCPtr, this, pass2);
	}

	/**
	 * Get pass2 setting.
	 * 
	 * @return pass2 output
	 */
	public String getPass2() {
		return SpeechInterfaceJNI.returnMap_pass2_get(swigCPtr, this);
	}

	/**
	 * Set aligned setting.
	 * 
	 * @param aligned
	 *            Aligned text output
	 */
	public void setAligned(String aligned) {
		SpeechInterfaceJNI.returnMap_aligned_set(swigCPtr, this, aligned);
	}

	/**
	 * Get aligned setting.
	 * 
	 * @return aligned text output
	 */
	public String getAligned() {
		return SpeechInterfaceJNI.returnMap_aligned_get(swigCPtr, this);
	}

	/**
	 * Set parses setting.
	 * 
	 * @param parses
	 *            decoded parse output
	 */
	public void setParses(String parses) {
		SpeechInterfaceJNI.returnMap_parses_set(swigCPtr, this, parses);
	}

	/**
	 * Get parses setting.
	 * 
	 * @return parses decoded parse output
	 */
	public String getParses() {
		return SpeechInterfaceJNI.returnMap_parses_get(swigCPtr, this);
	}

	/**
	 * Set debug setting.
	 * 
	 * @param debug
	 *            Debug output
	 */
	public void setDebug(String debug) {
		SpeechInterfaceJNI.returnMap_debug_set(swigCPtr, this, debug);
	}

	/**
	 * Get debug setting.
	 * 
	 * @return Debug output
	 */
	public String getDebug() {
		return SpeechInterfaceJNI.returnMap_debug_get(swigCPtr, this);
	}

	/**
	 * Set refPitch setting.
	 * 
	 * @param refPitch
	 *            Reference pitch output
	 */
	public void setRefPitch(String refPitch) {
		SpeechInterfaceJNI.returnMap_refPitch_set(swigCPtr, this, refPitch);
	}

	/**
	 * Get refPitch setting.
	 * 
	 * @return Reference pitch
	 */
	public String getRefPitch() {
		return SpeechInterfaceJNI.returnMap_refPitch_get(swigCPtr, this);
	}

	/**
	 * Set userPitch setting.
	 * 
	 * @param userPitch
	 *            User pitch output
	 */
	public void setUserPitch(String userPitch) {
		SpeechInterfaceJNI.returnMap_userPitch_set(swigCPtr, this, userPitch);
	}

	/**
	 * Get userPitch setting.
	 * 
	 * @return User pitch
	 */
	public String getUserPitch() {
		return SpeechInterfaceJNI.returnMap_userPitch_get(swigCPtr, this);
	}

	/**
	 * Set sylFeedback setting.
	 * 
	 * @param sylFeedback
	 *            Syllable feedback output
	 */
	public void setSylFeedback(String sylFeedback) {
		SpeechInterfaceJNI.returnMap_sylFeedback_set(swigCPtr, this, sylFeedback);
	}

	/**
	 * Get sylFeedback setting.
	 * 
	 * @return syllable feedback
	 */
	public String getSylFeedback() {
		return SpeechInterfaceJNI.returnMap_sylFeedback_get(swigCPtr, this);
	}

	/**
	 * Set feedback setting.
	 * 
	 * @param feedback
	 *            Feedback output
	 */
	public void setFeedback(String feedback) {
		SpeechInterfaceJNI.returnMap_feedback_set(swigCPtr, this, feedback);
	}

	/**
	 * Get feedback setting.
	 * 
	 * @return feedback output
	 */
	public String getFeedback() {
		return SpeechInterfaceJNI.returnMap_feedback_get(swigCPtr, this);
	}

	/**
	 * Set resultGrammar setting.
	 * 
	 * @param resultGrammar
	 *            grammar results
	 */
	public void setResultGrammar(String resultGrammar) {
		SpeechInterfaceJNI.returnMap_resultGrammar_set(swigCPtr, this, resultGrammar);
	}

	/**
	 * Get resultGrammar setting.
	 * 
	 * @return Grammar results
	 */
	public String getResultGrammar() {
		return SpeechInterfaceJNI.returnMap_resultGrammar_get(swigCPtr, this);
	}

	/**
	 * Set recognitionWarning setting.
	 * 
	 * @param recognitionWarning
	 */
	public void setRecognitionWarning(int recognitionWarning) {
		SpeechInterfaceJNI.returnMap_recognitionWarning_set(swigCPtr, this, recognitionWarning);
	}

	/**
	 * Get recognitionWarning setting.
	 * 
	 * @return recognition warning code.
	 */
	public int getRecognitionWarning() {
		return SpeechInterfaceJNI.returnMap_recognitionWarning_get(swigCPtr, this);
	}

	/**
	 * Set outputWave setting.
	 * 
	 * @param outputWave
	 *            File path of the output wave file
	 */
	public void setOutputWave(String outputWave) {
		SpeechInterfaceJNI.returnMap_outputWave_set(swigCPtr, this, outputWave);
	}

	/**
	 * Get outputWave setting.
	 * 
	 * @return File path of the output wave file
	 */
	public String getOutputWave() {
		return SpeechInterfaceJNI.returnMap_outputWave_get(swigCPtr, this);
	}

	/**
	 * Set outputIntonation setting.
	 * 
	 * @param outputIntonation
	 *            File path of the output intonation file
	 */
	public void setOutputIntonation(String outputIntonation) {
		SpeechInterfaceJNI.returnMap_outputIntonation_set(swigCPtr, this, outputIntonation);
	}

	/**
	 * Get outputIntonation setting.
	 * 
	 * @return File path of the output intonation file
	 */
	public String getOutputIntonation() {
		return SpeechInterfaceJNI.returnMap_outputIntonation_get(swigCPtr, this);
	}

	/**
	 * Construtor.
	 */
	public returnMap() {
		// The new native object is owned, so delete or finalize frees it.
		this(SpeechInterfaceJNI.new_returnMap(), true);
	}
}

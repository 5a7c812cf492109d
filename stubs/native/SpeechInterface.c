/*
 * Stand-in for the native SpeechInterface library (a JNI wrapper around a Julius-based recognizer),
 * which cannot be had. It reads the Julius jconf and grammars (.dfa, .dict) that the Java side
 * hands it and decodes with Debian's pocketsphinx. Only the natives that the project calls are here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <pocketsphinx.h>

#define RETURNMAP_MAX_SIZE 1024

/* Each field as X(C name, its name in the JNI symbols, where '_' is written "_1"). */
#define INT_FIELDS(X) X(error, error) X(pron_qual, pron_1qual) X(recognitionWarning, recognitionWarning)
#define FLOAT_FIELDS(X) X(scoreBase, scoreBase) X(scoreBest, scoreBest) X(scoreAlign, scoreAlign) \
	X(duration, duration) X(scorePronunciation, scorePronunciation) X(scoreDuration, scoreDuration) \
	X(scoreIntonation, scoreIntonation)
#define STRING_FIELDS(X) X(result, result) X(base, base) X(pass1, pass1) X(pass2, pass2) \
	X(aligned, aligned) X(parses, parses) X(debug, debug) X(refPitch, refPitch) X(userPitch, userPitch) \
	X(sylFeedback, sylFeedback) X(feedback, feedback) X(resultGrammar, resultGrammar) \
	X(outputWave, outputWave) X(outputIntonation, outputIntonation)

typedef struct returnMap {
#define DECLARE_INT(f, j) int f;
#define DECLARE_FLOAT(f, j) float f;
#define DECLARE_STRING(f, j) char f[RETURNMAP_MAX_SIZE + 1];
	INT_FIELDS(DECLARE_INT)
	FLOAT_FIELDS(DECLARE_FLOAT)
	STRING_FIELDS(DECLARE_STRING)
} returnMap;

#define JNI(name) JNIEXPORT Java_com_obvotor_speechinterface_SpeechInterfaceJNI_##name
#define MAP(ptr) ((returnMap *)(intptr_t)(ptr))

#define NUMBER_ACCESSORS(f, j, type) \
	void JNICALL JNI(returnMap_1##j##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, type v) { MAP(p)->f = v; } \
	type JNICALL JNI(returnMap_1##j##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return MAP(p)->f; }
#define INT_ACCESSORS(f, j) NUMBER_ACCESSORS(f, j, jint)
#define FLOAT_ACCESSORS(f, j) NUMBER_ACCESSORS(f, j, jfloat)
#define STRING_ACCESSORS(f, j) \
	void JNICALL JNI(returnMap_1##j##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jstring v) { \
		copy_string(env, v, MAP(p)->f); } \
	jstring JNICALL JNI(returnMap_1##j##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { \
		return (*env)->NewStringUTF(env, MAP(p)->f); }

static void copy_string(JNIEnv *env, jstring value, char *field)
{
	field[0] = '\0';
	if (value != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		strncat(field, chars, RETURNMAP_MAX_SIZE);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
}

INT_FIELDS(INT_ACCESSORS)
FLOAT_FIELDS(FLOAT_ACCESSORS)
STRING_FIELDS(STRING_ACCESSORS)

jint JNICALL JNI(RETURNMAP_1MAX_1SIZE_1get)(JNIEnv *env, jclass c) { return RETURNMAP_MAX_SIZE; }
jlong JNICALL JNI(new_1returnMap)(JNIEnv *env, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(returnMap)); }
void JNICALL JNI(delete_1returnMap)(JNIEnv *env, jclass c, jlong p) { free(MAP(p)); }

/* The decoder, the folder of the jconf (grammars are under its NETWORK/) and the sampling rate. */
static ps_decoder_t *ps;
static char model_dir[4096];
static float sample_rate;

/* A path from the jconf, taken from the jconf's folder when it is relative. */
static void model_path(char *out, size_t size, const char *name)
{
	if (name[0] == '/')
		snprintf(out, size, "%s", name);
	else
		snprintf(out, size, "%s/%s", model_dir, name);
}

jint JNICALL JNI(initialize)(JNIEnv *env, jclass c, jstring jconf)
{
	const char *jconf_name = (*env)->GetStringUTFChars(env, jconf, NULL);
	FILE *f = fopen(jconf_name, "r");
	char *slash = strrchr(jconf_name, '/');
	snprintf(model_dir, sizeof(model_dir), "%.*s", slash ? (int)(slash - jconf_name) : 1, slash ? jconf_name : ".");
	(*env)->ReleaseStringUTFChars(env, jconf, jconf_name);
	if (f == NULL)
		return -1;

	char line[4096], hmm[8200] = "", rate[32] = "16000";
	while (fgets(line, sizeof(line), f) != NULL) {
		char *comment = strchr(line, '#');
		if (comment != NULL)
			*comment = '\0';
		char *value;
		for (char *option = strtok(line, " \t\r\n"); option != NULL; option = strtok(NULL, " \t\r\n")) {
			if (strcmp(option, "-h") == 0 && (value = strtok(NULL, " \t\r\n")) != NULL)
				model_path(hmm, sizeof(hmm), value);
			else if (strcmp(option, "-smpFreq") == 0 && (value = strtok(NULL, " \t\r\n")) != NULL)
				snprintf(rate, sizeof(rate), "%s", value);
		}
	}
	fclose(f);

	if (ps != NULL)
		ps_free(ps);
	cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", hmm, "-samprate", rate,
			"-logfn", "/dev/null", NULL);
	ps = config ? ps_init(config) : NULL;
	sample_rate = ps != NULL ? (float)atof(rate) : 0;
	return ps != NULL ? 0 : -1;
}

jfloat JNICALL JNI(samplerate)(JNIEnv *env, jclass c) { return sample_rate; }

/* One line of a Julius .dict: "category [output] phone phone ...". */
typedef struct { int category; char word[256]; } dict_entry;

/*
 * Builds a pocketsphinx FSG from a Julius grammar. The .dfa reads the sentence backwards: state 0
 * is the sentence end, a state flagged 1 the sentence start; so each arc "s category n" becomes a
 * forward arc n -> s for every word of that category. Words the decoder lacks join its dictionary.
 */
static fsg_model_t *read_grammar(const char *name)
{
	char path[4200], line[1024];
	dict_entry *words = NULL;
	int n_words = 0, max_state = 0;
	int arcs[1024][4], n_arcs = 0;

	snprintf(path, sizeof(path), "%s/NETWORK/%s.dict", model_dir, name);
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return NULL;
	while (fgets(line, sizeof(line), f) != NULL) {
		dict_entry e;
		char phones[1024];
		int used = 0;
		if (sscanf(line, "%d [%255[^]]] %n", &e.category, e.word, &used) < 2)
			continue;
		snprintf(phones, sizeof(phones), "%s", line + used);
		for (char *p = phones; *p; p++)
			*p = (*p == '\t' || *p == '\n' || *p == '\r') ? ' ' : toupper((unsigned char)*p);
		char *known = ps_lookup_word(ps, e.word);
		if (known == NULL)
			ps_add_word(ps, e.word, phones, FALSE);
		free(known);
		words = realloc(words, (n_words + 1) * sizeof(dict_entry));
		words[n_words++] = e;
	}
	fclose(f);

	snprintf(path, sizeof(path), "%s/NETWORK/%s.dfa", model_dir, name);
	f = fopen(path, "r");
	if (f == NULL || n_words == 0) {
		if (f != NULL)
			fclose(f);
		free(words);
		return NULL;
	}
	while (n_arcs < 1024 && fgets(line, sizeof(line), f) != NULL) {
		int *a = arcs[n_arcs];
		if (sscanf(line, "%d %d %d %d", &a[0], &a[1], &a[2], &a[3]) < 4)
			continue;
		max_state = a[0] > max_state ? a[0] : max_state;
		max_state = a[2] > max_state ? a[2] : max_state;
		n_arcs++;
	}
	fclose(f);

	/* As in Julius, a grammar only allows or forbids: every arc it allows scores the same. */
	fsg_model_t *fsg = fsg_model_init(name, ps_get_logmath(ps), cmd_ln_float32_r(ps_get_config(ps), "-lw"),
			max_state + 2);
	/* One extra state as the start, with null arcs to every sentence start of the .dfa. */
	fsg->start_state = max_state + 1;
	fsg->final_state = 0;
	for (int i = 0; i < n_arcs; i++) {
		if (arcs[i][3] & 1)
			fsg_model_null_trans_add(fsg, fsg->start_state, arcs[i][0], 0);
		for (int w = 0; w < n_words; w++)
			if (arcs[i][1] >= 0 && words[w].category == arcs[i][1])
				fsg_model_trans_add(fsg, arcs[i][2], arcs[i][0], 0, fsg_model_word_add(fsg, words[w].word));
	}
	fsg_model_null_trans_closure(fsg, NULL);
	free(words);
	return fsg;
}

/* Reads the samples of a WAV of 16-bit mono PCM; returns their count, or -1. */
static long read_wav(const char *name, int16 **samples, int *rate)
{
	FILE *f = name != NULL ? fopen(name, "rb") : NULL;
	unsigned char header[12], chunk[8], fmt[16];
	long count = -1;
	*samples = NULL;
	if (f == NULL)
		return -1;
	if (fread(header, 1, 12, f) == 12 && memcmp(header, "RIFF", 4) == 0 && memcmp(header + 8, "WAVE", 4) == 0) {
		int format_ok = 0;
		while (fread(chunk, 1, 8, f) == 8) {
			uint32_t size = chunk[4] | chunk[5] << 8 | chunk[6] << 16 | (uint32_t)chunk[7] << 24;
			if (memcmp(chunk, "fmt ", 4) == 0 && size >= 16 && fread(fmt, 1, 16, f) == 16) {
				/* PCM, one channel, 16 bits */
				format_ok = fmt[0] == 1 && fmt[2] == 1 && fmt[14] == 16;
				*rate = fmt[4] | fmt[5] << 8 | fmt[6] << 16;
				fseek(f, (size - 16) + (size & 1), SEEK_CUR);
			} else if (memcmp(chunk, "data", 4) == 0 && format_ok) {
				long start = ftell(f);
				fseek(f, 0, SEEK_END);
				if (size > ftell(f) - start) /* a streamed WAV may give no real size */
					size = ftell(f) - start;
				fseek(f, start, SEEK_SET);
				*samples = malloc(size + 2);
				count = (long)fread(*samples, 2, size / 2, f);
				break;
			} else {
				fseek(f, size + (size & 1), SEEK_CUR);
			}
		}
	}
	fclose(f);
	return count;
}

jlong JNICALL JNI(recognize)(JNIEnv *env, jclass c, jstring audio, jstring grammars)
{
	returnMap *map = calloc(1, sizeof(returnMap));
	/* no file (nothing recorded yet) fails like a missing one */
	const char *audio_name = audio != NULL ? (*env)->GetStringUTFChars(env, audio, NULL) : NULL;
	const char *grammar_chars = (*env)->GetStringUTFChars(env, grammars, NULL);
	char grammar_list[1024];
	int16 *samples;
	int rate = 16000, found = 0;
	long n_samples = read_wav(audio_name, &samples, &rate);

	snprintf(grammar_list, sizeof(grammar_list), "%s", grammar_chars);
	(*env)->ReleaseStringUTFChars(env, grammars, grammar_chars);
	if (audio_name != NULL)
		(*env)->ReleaseStringUTFChars(env, audio, audio_name);
	map->error = -1;
	if (ps == NULL || n_samples < 0) {
		free(samples);
		return (jlong)(intptr_t)map;
	}
	map->duration = (float)n_samples / rate;

	char *save;
	for (char *name = strtok_r(grammar_list, ", ", &save); name != NULL; name = strtok_r(NULL, ", ", &save)) {
		fsg_model_t *fsg = read_grammar(name);
		if (fsg == NULL || ps_set_fsg(ps, name, fsg) < 0 || ps_set_search(ps, name) < 0) {
			fprintf(stderr, "SpeechInterface: cannot read grammar %s\n", name);
			map->error = -2;
			found = 0;
			break;
		}
		fsg_model_free(fsg); /* the decoder keeps its own reference */
		int32 score;
		ps_start_utt(ps);
		ps_process_raw(ps, samples, n_samples, FALSE, TRUE);
		ps_end_utt(ps);
		const char *hyp = ps_get_hyp(ps, &score);
		if (hyp != NULL && hyp[0] != '\0' && (!found || score > map->scoreBest)) {
			found = 1;
			map->scoreBest = (float)score;
			snprintf(map->result, sizeof(map->result), "%s", hyp);
			snprintf(map->resultGrammar, sizeof(map->resultGrammar), "%s", name);
		}
	}
	free(samples);
	if (found) {
		map->error = 0;
		strcpy(map->pass1, map->result);
		strcpy(map->pass2, map->result);
	} else {
		map->result[0] = map->resultGrammar[0] = '\0';
		map->scoreBest = 0;
	}
	return (jlong)(intptr_t)map;
}

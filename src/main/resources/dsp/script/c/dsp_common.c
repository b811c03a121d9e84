/* Common runtime and host program of the exported component. The host creates the component,
 * runs init, then for each line on standard input sets the inputs from the line's numbers, runs
 * execute once and prints the outputs on one line; it runs end when input ends. */
#include "<%%typeName%%>.h"

dsp_port* dsp_makePort(const char* name, const char* description) {
	dsp_port* p = calloc(1, sizeof(dsp_port));
	p->name = name;
	p->description = description;
	return p;
}

dsp_control* dsp_makeControl(const char* name, const char* description, float min, float max, float def,
		float val, int numStates, int displayMode, dsp_change_handler changed) {
	dsp_control* c = calloc(1, sizeof(dsp_control));
	c->name = name;
	c->description = description;
	c->min = min;
	c->max = max;
	c->def = def;
	c->value = val;
	c->numStates = numStates;
	c->displayMode = displayMode;
	c->changed = changed;
	return c;
}

float dsp_random(void) {
	return (float) rand() / ((float) RAND_MAX + 1);
}

float* dsp_makeFloat(int num) {
	return calloc(num, sizeof(float));
}

int* dsp_makeInt(int num) {
	return calloc(num, sizeof(int));
}

resource dsp_makeResource(void) {
	resource r = { 0 };
	return r;
}

buffer dsp_makeBuffer(void) {
	buffer b = { 0 };
	return b;
}

buffer8 dsp_makeBuffer8(void) {
	buffer8 b = { 0 };
	return b;
}

float dsp_makeRawFloat(int val) {
	float f;
	memcpy(&f, &val, sizeof f);
	return f;
}

int dsp_makeRawInt(float val) {
	int i;
	memcpy(&i, &val, sizeof i);
	return i;
}

void dsp_makeFree(void* a) {
	free(a);
}

void dsp_makeFreeImage(image a) {
	free(a.data);
}

void dsp_makeFreeBuffer(buffer a) {
	free(a.buffer);
}

void dsp_makeFreeBuffer8(buffer8 a) {
	free(a.buffer);
}

void dsp__debug(const char* text, float val) {
	fprintf(stderr, "C debug:%s: %f\n", text, val);
}

const char* dsp_attr_string(const char* name) {
	for (int i = 0; i < dsp_numAttributes; i++)
		if (strcmp(dsp_attributes[i].name, name) == 0)
			return dsp_attributes[i].value;
	return NULL;
}

/* missing and unparsable values read as 0 */
int dsp_attr_int(const char* name) {
	const char* v = dsp_attr_string(name);
	return v ? atoi(v) : 0;
}

float dsp_attr_float(const char* name) {
	const char* v = dsp_attr_string(name);
	return v ? strtof(v, NULL) : 0;
}

/* "1,2.5,3" gives len 3, one channel and sampleRate -1 */
buffer dsp_attr_floatArray(const char* name) {
	buffer b = { 0 };
	const char* v = dsp_attr_string(name);
	if (v == NULL)
		return b;
	b.len = 1;
	for (const char* p = v; *p; p++)
		if (*p == ',')
			b.len++;
	b.buffer = calloc(b.len, sizeof(float));
	char* end = (char*) v;
	for (int i = 0; i < b.len; i++)
		b.buffer[i] = strtof(end + (i > 0), &end);
	b.channels = 1;
	b.sampleRate = -1;
	return b;
}

image makeImage(gcontext* g, int w, int h) {
	image img = { w, h, calloc((size_t) w * h, sizeof(int)) };
	return img;
}

void commitImage(gcontext* g, image img) {}
void drawRect(gcontext* g, float x, float y, float w, float h, int col) {}
void fillRect(gcontext* g, float x, float y, float w, float h, int col) {}
void drawRoundRect(gcontext* g, float x, float y, float w, float h, float radius, int col) {}
void fillRoundRect(gcontext* g, float x, float y, float w, float h, float radius, int col) {}
void gradientFillRoundRect(gcontext* g, float x, float y, float w, float h, float radius, float x1, float y1,
		int col1, float x2, float y2, int col2) {}
void drawLine(gcontext* g, float x1, float y1, float x2, float y2, float width, int col) {}
void drawText(gcontext* g, float x, float y, const char* text, float size, int col) {}
void drawImage(gcontext* g, float x, float y, image img) {}
void commit(gcontext* g) {}

int textWidth(gcontext* g, const char* text, float size, int attr) {
	return 10 * (int) strlen(text);
}

color makeColor(int col) {
	color c = { (col >> 24) & 0xFF, (col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF };
	return c;
}

color makeColorPalS(gcontext* g, const char* pal, int index) {
	return makeColor(0);
}

color makeColorPal(gcontext* g, int pal, int index) {
	return makeColor(0);
}

int makeColorInt(gcontext* g, color c) {
	return ((c.a & 0xFF) << 24) | ((c.r & 0xFF) << 16) | ((c.g & 0xFF) << 8) | (c.b & 0xFF);
}

int makeColorPalSInt(gcontext* g, const char* pal, int index) {
	return 0;
}

int makeColorPalInt(gcontext* g, int pal, int index) {
	return 0;
}

int main(void) {
	spfx* component = dsp_create_spfx();
	component->sampleRate = DSP_SAMPLE_RATE;
	dsp_init_spfx(component);
	char line[4096];
	while (fgets(line, sizeof line, stdin)) {
		char* p = line;
		for (int i = 0; i < component->numInputs; i++) {
			char* end;
			float v = strtof(p, &end);
			if (end == p)
				break;
			component->inputs[i]->value = v;
			p = end;
		}
		dsp_execute_spfx(component);
		for (int i = 0; i < component->numOutputs; i++)
			printf(i > 0 ? " %g" : "%g", component->outputs[i]->value);
		printf("\n");
		fflush(stdout);
	}
	dsp_end_spfx(component);
	return 0;
}

/* Common runtime of the exported component <%%typeName%%>: ports, controls, the types scripts
 * use, the built-in calls and the host program (dsp_common.c). */
#ifndef DSP_COMMON_H
#define DSP_COMMON_H

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DSP_SAMPLE_RATE 44100

enum { DISPLAY_POT, DISPLAY_SWITCH, DISPLAY_PROPERTY, DISPLAY_PORT, DISPLAY_AUTOEXPORT };

typedef struct dsp_port {
	const char* name;
	const char* description;
	float value;
} dsp_port;

typedef void (*dsp_change_handler)(void* component);

typedef struct dsp_control {
	const char* name;
	const char* description;
	float value, min, max, def;
	int numStates;
	const char** stateNames;
	int displayMode;
	dsp_change_handler changed;
} dsp_control;

typedef struct buffer {
	float* buffer;
	int len;
	int channels;
	int sampleRate;
} buffer;

typedef struct buffer8 {
	unsigned char* buffer;
	long len;
} buffer8;

typedef struct resource {
	int id;
	const char* name;
	int type;
	const char* resolved;
	int size;
} resource;

typedef struct gcontext {
	int w, h;
	int* data;
} gcontext;

typedef gcontext image;

typedef struct color {
	int a, r, g, b;
} color;

typedef struct dsp_attribute {
	const char* name;
	const char* value;
} dsp_attribute;

/* the component's attributes, defined with it */
extern dsp_attribute dsp_attributes[];
extern int dsp_numAttributes;

dsp_port* dsp_makePort(const char* name, const char* description);
dsp_control* dsp_makeControl(const char* name, const char* description, float min, float max, float def,
		float val, int numStates, int displayMode, dsp_change_handler changed);

/* what a script reaches with an unqualified #call */
float dsp_random(void);
float* dsp_makeFloat(int num);
int* dsp_makeInt(int num);
resource dsp_makeResource(void);
buffer dsp_makeBuffer(void);
buffer8 dsp_makeBuffer8(void);
float dsp_makeRawFloat(int val);
int dsp_makeRawInt(float val);
void dsp_makeFree(void* a);
void dsp_makeFreeImage(image a);
void dsp_makeFreeBuffer(buffer a);
void dsp_makeFreeBuffer8(buffer8 a);
void dsp__debug(const char* text, float val);

/* #attr: */
int dsp_attr_int(const char* name);
float dsp_attr_float(const char* name);
const char* dsp_attr_string(const char* name);
buffer dsp_attr_floatArray(const char* name);

/* #draw: there is no canvas here, so nothing is drawn */
image makeImage(gcontext* g, int w, int h);
void commitImage(gcontext* g, image img);
void drawRect(gcontext* g, float x, float y, float w, float h, int col);
void fillRect(gcontext* g, float x, float y, float w, float h, int col);
void drawRoundRect(gcontext* g, float x, float y, float w, float h, float radius, int col);
void fillRoundRect(gcontext* g, float x, float y, float w, float h, float radius, int col);
void gradientFillRoundRect(gcontext* g, float x, float y, float w, float h, float radius, float x1, float y1,
		int col1, float x2, float y2, int col2);
void drawLine(gcontext* g, float x1, float y1, float x2, float y2, float width, int col);
void drawText(gcontext* g, float x, float y, const char* text, float size, int col);
int textWidth(gcontext* g, const char* text, float size, int attr);
void drawImage(gcontext* g, float x, float y, image img);
void commit(gcontext* g);
color makeColor(int col);
color makeColorPalS(gcontext* g, const char* pal, int index);
color makeColorPal(gcontext* g, int pal, int index);
int makeColorInt(gcontext* g, color col);
int makeColorPalSInt(gcontext* g, const char* pal, int index);
int makeColorPalInt(gcontext* g, int pal, int index);

#endif
